/*
 * Declares a listener interface that receives one int value per event.
 */
package app.beautify;

public abstract class BeautifyEvents {
	public interface IntEventListener {
		void onEvent( final int aValue );
	}
}
