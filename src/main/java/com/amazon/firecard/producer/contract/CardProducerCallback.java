/*
 * Defines a Binder contract with a single call, getSyncHash, which takes a producer id and returns
 * a byte array. Stub is the receiving side: it unpacks the id from the incoming Parcel, calls the
 * subclass implementation and writes the result back. Proxy is the calling side: it packs the id,
 * sends the transaction and reads the reply. Both sides must agree on the descriptor, the
 * transaction code and the order of writes and reads. A call carries the interface token and then
 * the string, and a reply carries the exception marker and then the byte array.
 */
package com.amazon.firecard.producer.contract;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * AIDL interface for the callback binder.
 */
public interface CardProducerCallback extends IInterface {

    /** Requests the committed sync hash for the given producer. */
    byte[] getSyncHash(String producerId) throws RemoteException;

    /** Server-side stubbed implementation */
    abstract class Stub extends Binder implements CardProducerCallback {
        private static final String DESCRIPTOR = "com.amazon.firecard.producer.contract.CardProducerCallback";

        public Stub() {
            // Registering the descriptor lets asInterface in the same process find this object and
            // skip the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static CardProducerCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // When the binder belongs to this process, the local object is returned and calls
                // are plain method calls. Otherwise every call goes across through a new Proxy.
                return (iin != null && iin instanceof CardProducerCallback) ?
                        (CardProducerCallback) iin : new Proxy(obj);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_getSyncHash:
                    // Rejects a transaction whose interface token does not match DESCRIPTOR; Proxy
                    // writes that token first.
                    data.enforceInterface(DESCRIPTOR);
                    byte[] result = this.getSyncHash(data.readString());
                    // The no-exception marker must come before the result, because the Proxy calls
                    // readException before it reads the array.
                    reply.writeNoException();
                    reply.writeByteArray(result);
                    return true;

                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Client-side proxy implementation */
        public static class Proxy implements CardProducerCallback {
            private IBinder mRemote;

            public Proxy(IBinder mRemote) {
                this.mRemote = mRemote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public byte[] getSyncHash(String producerId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                byte[] result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(producerId);
                    // Flags of 0 make this a blocking call that waits for the reply.
                    mRemote.transact(TRANSACTION_getSyncHash, data, reply, 0);
                    reply.readException();
                    result = reply.createByteArray();
                } finally {
                    // Both parcels come from a pool through obtain, so they are returned in
                    // finally even when the transaction throws.
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }

        /**
         * Stub and Proxy share this transaction code, and both sides must use the same value.
         */
        static final int TRANSACTION_getSyncHash = FIRST_CALL_TRANSACTION;
    }
}
