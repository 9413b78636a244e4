package abs.ra.reading.rfid;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler that forwards messages only while the referenced object is still reachable
 */
public abstract class ReadingHandler<T> extends Handler {

        /**
         * A weak reference to the parent class
         */
        private final WeakReference<T> weakRef;

        /**
         * Creates a new instance of {@link ReadingHandler}
         *
         * @param referenced the referenced of type T
         */
        public ReadingHandler(T referenced) {
            weakRef = new WeakReference<>(referenced);
        }

        @Override
        public final void handleMessage(Message message) {
            final T referenced = weakRef.get();

            if (referenced != null) {
                handleMessage(message, referenced);
            }
        }

        /**
         * Handles a message for the still referenced instance.
         *
         * @param message    the {@link Message} to process
         * @param referenced the instance of T from the weak reference which is not null
         */
        public abstract void handleMessage(Message message, T referenced);
    }
