/*
 * Splits the output of a child processor to any number of drains; the processor is created from
 * the given Props and attached as this splitter's upstream. The processor is linked to the outer
 * source only while at least one drain is attached. attachCounter counts drains: the first attach
 * links the source to the processor, the last detach unlinks it and resets the pull state, and
 * postStop unlinks it if it is still linked.
 */
package com.belnovik.audio.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.belnovik.audio.AudioProtocol.AudioLink.AudioAttached;
import com.belnovik.audio.AudioProtocol.AudioLink.AudioDetached;

public class AudioProcessedSplitter extends AudioSplitter {
    private final ActorRef source;
    private final ActorRef processor;
    private int attachCounter = 0;
    private boolean attachedToSource;

    public AudioProcessedSplitter(final ActorRef source, final Props props) {
        this.source = source;
        processor = context().actorOf(props, "processor");
        attach(processor, self());
    }

    @Override
    public void postStop() throws Exception {
        if(attachedToSource) {
            detach(source, processor);
        }
    }

    @Override
    protected Design makeDesign() {
        return new AudioProcessedSplitterDesign();
    }

    class AudioProcessedSplitterDesign extends SplitterDesign {
        @Override
        protected ProcessorSourceDesign makeSourceDesign() {
            return new AudioProcessedSplitterSourceDesign();
        }

        class AudioProcessedSplitterSourceDesign extends SplitterSourceDesign {

            @Override
            protected void onAttached(final AudioAttached attached) {
                super.onAttached(attached);
                // Only the transition from zero drains to one links the source.
                if(++attachCounter == 1) {
                    attach(source, processor);
                    attachedToSource = true;
                }
            }

            @Override
            protected void onDetached(final AudioDetached detached) {
                super.onDetached(detached);
                if(--attachCounter == 0) {
                    detach(source, processor);
                    attachedToSource = false;
                    reset();
                }
            }
        }
    }
}
