package sg.bigo.opensdk.api

import java.util.HashMap

/*
 *
 * Listener for settings updates
 *
 */
interface IApolloConfigUpdateListener  {

    /**
     * @param data: A map with key is config id and value is the config data.
     */
    fun onSettingsUpdate(data: HashMap<Short, String>)

}
