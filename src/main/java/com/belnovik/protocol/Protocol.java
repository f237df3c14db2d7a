package com.belnovik.protocol;

/**
 * Root of the messages exchanged between actors, controllers and consoles. A message is either an
 * act (a request to change something) or a feedback (a report that something changed); models
 * are kept up to date with feedback.
 */
public interface Protocol {

    interface Message extends Protocol {
    }

    interface Act extends Message {
    }

    interface Feedback extends Message {
    }

    /**
     * Marker for state kept up to date from Feedback; Storage.Model is one such model.
     */
    interface Model {
    }

    interface Clock {
        /**
         * Current time in milliseconds.
         */
        long milliseconds();
    }
}
