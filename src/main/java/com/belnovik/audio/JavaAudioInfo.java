/*
 * Builds a text report of the Java Sound mixers on the system and logs it; main runs the same
 * report on its own. For each mixer it opens the mixer and walks its source line infos. For lines
 * that are SourceDataLine instances it appends their index, info and current format, then closes
 * the mixer. Failures are written into the report instead of ending it: a mixer that cannot be
 * opened is reported with its stack trace and skipped, and a line that cannot be obtained is
 * handled the same way.
 */
package com.belnovik.audio;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaAudioInfo {

  private static final Logger LOGGER = LoggerFactory.getLogger(JavaAudioInfo.class);

  public static void main( String[] args ) {
    printInfo();
  }

  public static void printInfo() {
    LOGGER.info("Audio Information:\n{}", info());
  }

  public static String info() {
    StringBuilder sb = new StringBuilder();
    Mixer.Info[] mixers = AudioSystem.getMixerInfo();
    for( int mixerIdx = 0; mixerIdx < mixers.length; mixerIdx++ ) {
      Mixer.Info mixerInfo = mixers[mixerIdx];

      sb.append(String.format("Mixer [%s]: [%s]\n", mixerIdx, mixerInfo));
      Mixer mixer = AudioSystem.getMixer(mixerInfo);
      try {
        mixer.open();
      } catch( Exception e ) {
        sb.append(String.format("Failed to open mixer: [%s]\n", mixerInfo));
        appendStackTrace(sb, e);
        continue;
      }

      Line.Info[] lines = mixer.getSourceLineInfo();
      for( int lineIdx = 0; lineIdx < lines.length; lineIdx++ ) {
        Line.Info lineInfo = lines[lineIdx];
        Line line;
        try {
          line = mixer.getLine(lineInfo);
        } catch( Exception e ) {
          sb.append(String.format("Failed to get line: [%s]\n", lineInfo));
          appendStackTrace(sb, e);
          continue;
        }

        if( line instanceof SourceDataLine ) {
          // Lines that are not SourceDataLine instances are left out of the report.
          sb.append(String.format("\tLine [%s]: [%s]\n", lineIdx, lineInfo));

          SourceDataLine srcLine = (SourceDataLine) line;
          sb.append(String.format("\t\tFormat: [%s]\n", srcLine.getFormat()));
        }
      }

      mixer.close();
    }
    return sb.toString();
  }

  private static void appendStackTrace( StringBuilder sb, Exception e ) {
    StringWriter trace = new StringWriter();
    e.printStackTrace(new PrintWriter(trace));
    sb.append(trace.toString())
      .append('\n');
  }

}
