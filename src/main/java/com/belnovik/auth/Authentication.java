package com.belnovik.auth;

public interface Authentication {

    interface Users {

        /**
         * A failure reported to a user, with the code it is reported under.
         */
        class UserException extends Exception {
            /**
             * Kept beside the message, which getMessage returns as usual, so both travel together.
             */
            public final int code;

            public UserException(int code, String message) {
                super(message);
                this.code = code;
            }
        }
    }
}
