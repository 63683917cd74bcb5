/*
 * Lets protocol callbacks build instances of their response message type. That type is the generic
 * type argument of the subclass's superclass. The class is found by reflection once and cached in
 * mResClass. getResUri and getResClzName may create an instance to answer and keep it in
 * mNewInstance, so the next getNewInstance hands out that same object instead of making another.
 */
package app.protocol;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import sg.bigo.opensdk.utils.Log;

import app.config.protocol.ProtocolMessage;

public abstract class ProtocolBaseCallback<E extends ProtocolMessage> {
    public static final String TAG = "ProtocolBaseCallback";
    public Class mResClass;
    public E mNewInstance, mOldInstance;

    /**
     * Reads the first type argument of the direct superclass. For an anonymous
     * RequestCallback<Foo>, its toString gives "class pkg.Foo", and the part after the space is
     * loaded by name. Returns null when the superclass is not parameterized or the class cannot be
     * loaded.
     */
    public static Class getTargetActualTypeArgument(Class targetClass) {
        Type pigeon = targetClass.getGenericSuperclass();
        if (pigeon == null) {
            return null;
        }
        if (!(pigeon instanceof ParameterizedType)) {
            return null;
        }
        String originalTypeString = ((ParameterizedType) pigeon).getActualTypeArguments()[0].toString();
        String typeName = originalTypeString.split(" ")[1];
        try {
            return Class.forName(typeName);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "getTargetActualTypeArgument failed ", e);
            return null;
        }
    }

    /**
     * Each instance made for a lookup is handed out once, and later calls make fresh ones;
     * mOldInstance holds the last one handed out.
     */
    public final E getNewInstance() {
        if (mNewInstance != null) {
            mOldInstance = mNewInstance;
            mNewInstance = null;
        } else {
            mOldInstance = createNewInstance();
        }
        return mOldInstance;
    }

    /**
     * Needs a public no-argument constructor on the response class. On an access or instantiation
     * failure, or when no class was found, it logs and returns null.
     */
    public E createNewInstance() {
        if (mResClass == null) {
            mResClass = getTargetActualTypeArgument(getClass());
        }
        try {
            if (mResClass != null) {
                return (E) mResClass.newInstance();
            }
        } catch (IllegalAccessException e) {
            Log.e(TAG, "IProtocol.newInstance illegal access " + getClass().getSimpleName());
        } catch (java.lang.InstantiationException e) {
            Log.e(TAG, "IProtocol.newInstance instantiation fail " + getClass().getSimpleName());
        }
        return null;
    }

    /**
     * Returns -1 when no instance can be made.
     */
    public final int getResUri() {
        if (mNewInstance != null) {
            return mNewInstance.uri();
        }
        if (mOldInstance != null) {
            return mOldInstance.uri();
        }

        mNewInstance = createNewInstance();

        if (mNewInstance != null) {
            return mNewInstance.uri();
        }
        Log.e(TAG, "ProtocolBaseCallback getResUri failed");
        return -1;
    }

    public final String getResClzName() {
        if (mNewInstance != null) {
            return mNewInstance.getClass().getCanonicalName();
        }
        if(mOldInstance != null){
            return mOldInstance.getClass().getCanonicalName();
        }

        mNewInstance = createNewInstance();

        if (mNewInstance != null) {
            return mNewInstance.getClass().getCanonicalName();
        }
        Log.e(TAG, "ProtocolBaseCallback getResClzName failed");
        return null;
    }


}
