/*
 * Defines the binder contract between the app and a service process. Stub unpacks incoming
 * transactions and Proxy packs outgoing ones, and a caller gets either one from asInterface. Each
 * Proxy method writes the interface token and its arguments into a Parcel in declaration order.
 * Stub.onTransact reads them back in that same order before calling the implementation. The two
 * sides share only the DESCRIPTOR token and the numeric codes, so changing an argument order or a
 * code on one side alone misreads every later field.
 */
package com.Evdenia;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Hand-written equivalent of the AIDL interface that BridgeService serves through Shizuku.
 * Transaction codes follow the method order from FIRST_CALL_TRANSACTION; destroy uses the code
 * that the Shizuku server sends when it removes a user service.
 */
public interface IBridge extends IInterface {
    /**
     * Proxy.obtain writes it first in every request and Stub.onTransact checks it. attachInterface
     * and queryLocalInterface also key on it, so asInterface returns the local object only when
     * the descriptors match.
     */
    String DESCRIPTOR = "com.Evdenia.IBridge";
    int TRANSACTION_destroy = 16777115;

    String identity() throws RemoteException;
    String inplace(String operation, String id, int userId, String stagedPath, String expectedHash, String inputHash) throws RemoteException;
    String run(String script, int timeoutSeconds) throws RemoteException;
    void stage(String resourcePath, byte[] content) throws RemoteException;
    /**
     * stageBegin's returned String is the only source of a transferId in this interface, so
     * stageChunk, stageCommit and stageAbort must come after it.
     */
    String stageBegin(String resourcePath, int expectedLength, String expectedHash) throws RemoteException;
    void stageChunk(String transferId, int offset, byte[] content) throws RemoteException;
    void stageCommit(String transferId) throws RemoteException;
    void stageAbort(String transferId) throws RemoteException;
    void destroy() throws RemoteException;

    abstract class Stub extends Binder implements IBridge {
        /**
         * attachInterface registers this stub under DESCRIPTOR, so queryLocalInterface in the same
         * process returns it instead of a proxy.
         */
        public Stub() { attachInterface(this, DESCRIPTOR); }

        // The local object when in the same process, otherwise a proxy over the binder.
        public static IBridge asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IBridge ? (IBridge) local : new Proxy(obj);
        }

        @Override public IBinder asBinder() { return this; }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // With FIRST_CALL_TRANSACTION being 1, only codes 1 to 8 and the destroy code are
            // dispatched here. Any other code, such as 0 or 9, goes to Binder's own handling.
            if ((code < FIRST_CALL_TRANSACTION || code > 8) && code != TRANSACTION_destroy) return super.onTransact(code, data, reply, flags);
            // enforceInterface throws SecurityException when the caller's token differs, so a
            // request written for another interface never reaches the switch.
            data.enforceInterface(DESCRIPTOR);
            String result = null;
            switch (code) {
                case 1: result = identity(); break;
                // Reads in exactly the order Proxy.inplace writes: two strings, the int, three
                // strings. Reading userId at any other point would shift every later field.
                case 2: result = inplace(data.readString(), data.readString(), data.readInt(), data.readString(), data.readString(), data.readString()); break;
                case 3: result = run(data.readString(), data.readInt()); break;
                case 4: stage(data.readString(), data.createByteArray()); break;
                case 5: result = stageBegin(data.readString(), data.readInt(), data.readString()); break;
                case 6: stageChunk(data.readString(), data.readInt(), data.createByteArray()); break;
                case 7: stageCommit(data.readString()); break;
                case 8: stageAbort(data.readString()); break;
                // Reached only for TRANSACTION_destroy, because the guard above has already sent
                // away every other code outside 1 to 8.
                default: destroy();
            }
            // The status goes in before any result, which matches Proxy.call reading the exception
            // status first and the string after it.
            reply.writeNoException();
            // Only the four String methods write a result.
            if (code <= 3 || code == 5) reply.writeString(result);
            return true;
        }
    }

    /**
     * Client side used when asInterface finds no local object; every method marshals its arguments
     * and then goes through call.
     */
    final class Proxy implements IBridge {
        public final IBinder remote;

        public Proxy(IBinder remote) { this.remote = remote; }

        @Override public IBinder asBinder() { return remote; }

        /**
         * Every request starts with the token that Stub.onTransact checks with enforceInterface.
         */
        private static Parcel obtain() {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(DESCRIPTOR);
            return data;
        }

        // Sends data, rethrows the remote exception, and reads a String result when asked to.
        private String call(int code, Parcel data, boolean result) throws RemoteException {
            // Flag 0 makes the transaction synchronous, so reply is filled when transact returns.
            // Both parcels are recycled in finally, even when transact throws, so a caller must
            // not touch data after passing it here.
            Parcel reply = Parcel.obtain();
            try {
                remote.transact(code, data, reply, 0);
                // readException throws the exception the service wrote in place of
                // writeNoException, so a result is read only after a successful call.
                reply.readException();
                return result ? reply.readString() : null;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        @Override public String identity() throws RemoteException { return call(1, obtain(), true); }

        @Override
        public String inplace(String operation, String id, int userId, String stagedPath, String expectedHash, String inputHash) throws RemoteException {
            Parcel data = obtain();
            data.writeString(operation);
            data.writeString(id);
            data.writeInt(userId);
            data.writeString(stagedPath);
            data.writeString(expectedHash);
            data.writeString(inputHash);
            return call(2, data, true);
        }

        @Override public String run(String script, int timeoutSeconds) throws RemoteException {
            Parcel data = obtain();
            data.writeString(script);
            data.writeInt(timeoutSeconds);
            return call(3, data, true);
        }

        /**
         * writeByteArray writes the length before the bytes, which createByteArray on the Stub
         * side needs; a null array arrives as null.
         */
        @Override public void stage(String resourcePath, byte[] content) throws RemoteException {
            Parcel data = obtain();
            data.writeString(resourcePath);
            data.writeByteArray(content);
            call(4, data, false);
        }

        @Override public String stageBegin(String resourcePath, int expectedLength, String expectedHash) throws RemoteException {
            Parcel data = obtain();
            data.writeString(resourcePath);
            data.writeInt(expectedLength);
            data.writeString(expectedHash);
            return call(5, data, true);
        }

        @Override public void stageChunk(String transferId, int offset, byte[] content) throws RemoteException {
            Parcel data = obtain();
            data.writeString(transferId);
            data.writeInt(offset);
            data.writeByteArray(content);
            call(6, data, false);
        }

        @Override public void stageCommit(String transferId) throws RemoteException {
            Parcel data = obtain();
            data.writeString(transferId);
            call(7, data, false);
        }

        @Override public void stageAbort(String transferId) throws RemoteException {
            Parcel data = obtain();
            data.writeString(transferId);
            call(8, data, false);
        }

        /**
         * Sends the destroy code instead of a number after 8, so onTransact runs it through its
         * default branch.
         */
        @Override public void destroy() throws RemoteException { call(TRANSACTION_destroy, obtain(), false); }
    }
}
