/*
 * Translates between the engine's control messages and the protobuf Member sent over the
 * WebSocket. encode covers feedback, including storage Loaded and LoadError and DecodeError, and
 * returns null for any other message. decode turns the Member's set case into an act. Optional
 * values stay optional both ways: a null Java field leaves the protobuf field unset, and an unset
 * field decodes to null. Enums cross by name, so the Java and protobuf constants must have the
 * same names, or valueOf throws.
 */
package com.belnovik.audio.control.websocket;

import com.google.protobuf.GeneratedMessage;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.control.AudioControl.Sequence;
import com.belnovik.audio.control.AudioControl.TrackList;
import com.belnovik.audio.control.AudioControl.Transport;
import com.belnovik.audio.control.AudioControlProtobuf;
import com.belnovik.audio.control.AudioControlProtobuf.Member;
import com.belnovik.media.Media;
import com.belnovik.protocol.Protocol;

/**
 * Maps the acts a console sends, and the feedback it is sent, to and from the WebSocket's
 * protobuf Member; anything else maps to null.
 */
public class ProtobufMessageCoder implements MessageCoder {

    /**
     * Builds at most one field of the Member. Exactly one instanceof branch matches, and the else
     * branch returns before build.
     */
    @Override
    public GeneratedMessage encode(Protocol message) {
        Member.Builder member = Member.newBuilder();
        if (message instanceof TrackList.Added) {
            TrackList.Added m = (TrackList.Added) message;
            // Key and uri are set unconditionally, so both must be non-null; generated protobuf
            // setters throw on null. Base and source are set only when present.
            AudioControlProtobuf.Added.Builder b = AudioControlProtobuf.Added.newBuilder()
                    .setKey(m.key).setUri(m.uri);
            if (m.base != null) b.setBase(m.base);
            if (m.source != null) b.setSource(AudioControlProtobuf.Source.valueOf(m.source.name()));
            member.setAdded(b);
        } else if (message instanceof TrackList.Removed) {
            member.setRemoved(AudioControlProtobuf.Removed.newBuilder().setKey(((TrackList.Removed) message).key));
        } else if (message instanceof TrackList.Moved) {
            TrackList.Moved m = (TrackList.Moved) message;
            AudioControlProtobuf.Moved.Builder b = AudioControlProtobuf.Moved.newBuilder().setKey(m.key);
            if (m.base != null) b.setBase(m.base);
            member.setMoved(b);
        } else if (message instanceof TrackList.AutoPlayFlipped) {
            member.setAutoPlayFlipped(AudioControlProtobuf.AutoPlayFlipped.newBuilder()
                    .setAutoPlay(((TrackList.AutoPlayFlipped) message).autoPlay));
        } else if (message instanceof TrackList.PilotFlipped) {
            member.setPilotFlipped(AudioControlProtobuf.PilotFlipped.newBuilder()
                    .setOn(((TrackList.PilotFlipped) message).on));
        } else if (message instanceof TrackList.AddError) {
            TrackList.AddError m = (TrackList.AddError) message;
            // Echoes the failed Add through the same add helper, so its optional fields follow the
            // same null rules as Added.
            member.setAddError(AudioControlProtobuf.AddError.newBuilder().setCause(cause(m.cause)).setAdd(add(m.add)));
        } else if (message instanceof TrackList.MoveError) {
            TrackList.MoveError m = (TrackList.MoveError) message;
            // Only the key and base of the failed Move are sent.
            member.setMoveError(AudioControlProtobuf.MoveError.newBuilder().setCause(cause(m.cause))
                    .setMove(move(m.move.key, m.move.base)));
        } else if (message instanceof TrackList.RemoveError) {
            TrackList.RemoveError m = (TrackList.RemoveError) message;
            member.setRemoveError(AudioControlProtobuf.RemoveError.newBuilder().setCause(cause(m.cause)).setKey(m.key));
        } else if (message instanceof Sequence.Switched) {
            // The state name must exist in the protobuf State enum, including both fall states, or
            // valueOf throws.
            member.setSwitched(AudioControlProtobuf.Switched.newBuilder()
                    .setState(AudioControlProtobuf.State.valueOf(((Sequence.Switched) message).state.name())));
        } else if (message instanceof Sequence.Current) {
            Sequence.Current m = (Sequence.Current) message;
            member.setCurrent(AudioControlProtobuf.Current.newBuilder().setTrack(track(m.track)).setPosition(m.position));
        } else if (message instanceof Sequence.Next) {
            Sequence.Next m = (Sequence.Next) message;
            member.setNext(AudioControlProtobuf.Next.newBuilder().setTrack(track(m.track)).setPosition(m.position));
        } else if (message instanceof Sequence.Lowered) {
            member.setLowered(AudioControlProtobuf.Lowered.newBuilder().setTrack(track(((Sequence.Lowered) message).track)));
        } else if (message instanceof Transport.PlayFlipped) {
            Transport.PlayFlipped m = (Transport.PlayFlipped) message;
            // The primitive on is always sent; only the tag is optional.
            AudioControlProtobuf.PlayFlipped.Builder b = AudioControlProtobuf.PlayFlipped.newBuilder().setOn(m.on);
            if (m.tag != null) b.setTag(m.tag);
            member.setPlayFlipped(b);
        } else if (message instanceof Transport.GainSet) {
            Transport.GainSet m = (Transport.GainSet) message;
            AudioControlProtobuf.GainSet.Builder b = AudioControlProtobuf.GainSet.newBuilder().setValue(m.value);
            if (m.tag != null) b.setTag(m.tag);
            member.setGainSet(b);
        } else if (message instanceof Media.Storage.Loaded) {
            Media.Storage.Loaded m = (Media.Storage.Loaded) message;
            member.setLoaded(AudioControlProtobuf.Loaded.newBuilder().setUri(m.uri).setProgress(m.progress));
        } else if (message instanceof Media.Storage.LoadError) {
            Media.Storage.LoadError m = (Media.Storage.LoadError) message;
            member.setLoadError(AudioControlProtobuf.LoadError.newBuilder().setUri(m.uri).setCause(cause(m.cause)));
        } else if (message instanceof AudioControl.DecodeError) {
            AudioControl.DecodeError m = (AudioControl.DecodeError) message;
            member.setDecodeError(AudioControlProtobuf.DecodeError.newBuilder().setUri(m.uri).setCause(cause(m.cause)));
        } else {
            // Acts, link messages and any unlisted feedback end here. Callers must handle a null
            // result.
            return null;
        }
        return member.build();
    }

    @Override
    public Protocol decode(GeneratedMessage message) {
        // The cast assumes every incoming message is a Member; any other type throws
        // ClassCastException.
        Member member = (Member) message;
        switch (member.getMemberCase()) {
            case ADD:
                AudioControlProtobuf.Add add = member.getAdd();
                // An unset base decodes to null, which the track list treats as append. An unset
                // source also decodes to null.
                return new TrackList.Add(add.getKey(), add.hasBase() ? add.getBase() : null, add.getUri(),
                        add.hasSource() ? TrackList.Source.valueOf(add.getSource().name()) : null);
            case REMOVE:
                return new TrackList.Remove(member.getRemove().getKey());
            case MOVE:
                AudioControlProtobuf.Move move = member.getMove();
                return new TrackList.Move(move.getKey(), move.hasBase() ? move.getBase() : null);
            case CLEAR:
                return TrackList.Clear.SINGLETON;
            case FLIP_AUTO_PLAY:
                return new TrackList.FlipAutoPlay();
            case FLIP_PILOT:
                return new TrackList.FlipPilot();
            case FALL:
                // A Fall without a state returns the shared SINGLETON rather than a new instance.
                return member.getFall().hasState()
                        ? new Sequence.Fall(Sequence.State.valueOf(member.getFall().getState().name()))
                        : Sequence.Fall.SINGLETON;
            case SEEK:
                return new Sequence.Seek(member.getSeek().getKey(), member.getSeek().getTarget());
            case FLIP_PLAY:
                AudioControlProtobuf.FlipPlay flipPlay = member.getFlipPlay();
                // An unset on decodes to null, which FlipPlay treats as a toggle.
                return new Transport.FlipPlay(flipPlay.hasOn() ? flipPlay.getOn() : null,
                        flipPlay.hasTag() ? flipPlay.getTag() : null);
            case SET_GAIN:
                AudioControlProtobuf.SetGain setGain = member.getSetGain();
                return new Transport.SetGain(setGain.getValue(), setGain.hasTag() ? setGain.getTag() : null);
            // Any case not listed, including a Member with nothing set, returns null.
            default:
                return null;
        }
    }

    /**
     * The cause must be non-null. A null message becomes the text "null" through String.valueOf,
     * so the protobuf setter never receives null.
     */
    private static String cause(Throwable cause) {
        return String.valueOf(cause.getMessage());
    }

    private static AudioControlProtobuf.Add add(TrackList.Add add) {
        AudioControlProtobuf.Add.Builder b = AudioControlProtobuf.Add.newBuilder().setKey(add.key).setUri(add.uri);
        if (add.base != null) b.setBase(add.base);
        if (add.source != null) b.setSource(AudioControlProtobuf.Source.valueOf(add.source.name()));
        return b.build();
    }

    private static AudioControlProtobuf.Move move(String key, String base) {
        AudioControlProtobuf.Move.Builder b = AudioControlProtobuf.Move.newBuilder().setKey(key);
        if (base != null) b.setBase(base);
        return b.build();
    }

    /**
     * Copies the track's parameters map. Cue points are written only when cuePoints is non-null,
     * and then both in and out must be present, or cuePoint throws.
     */
    private static AudioControlProtobuf.Track track(Media.Track track) {
        AudioControlProtobuf.Track.Builder b = AudioControlProtobuf.Track.newBuilder()
                .setKey(track.key).setUri(track.uri).setDuration(track.duration)
                .putAllParameters(track.parameters);
        if (track.cuePoints != null) {
            b.setCueIn(cuePoint(track.cuePoints.in)).setCueOut(cuePoint(track.cuePoints.out));
        }
        return b.build();
    }

    private static AudioControlProtobuf.CuePoint cuePoint(Media.CuePoint cuePoint) {
        return AudioControlProtobuf.CuePoint.newBuilder()
                .setStart(cuePoint.start).setLength(cuePoint.length).build();
    }
}
