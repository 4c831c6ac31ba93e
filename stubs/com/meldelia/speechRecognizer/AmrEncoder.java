package com.meldelia.speechRecognizer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the AMR-NB codec, which no served package has on the JVM. It reads 8 kHz 16-bit
 * mono PCM and writes an AMR-NB file with one frame for each 20 ms (160 samples) of input, a
 * partial last one counting as a frame; with no encoder, each frame is a NO_DATA frame.
 */
public class AmrEncoder {
	private static final byte[] HEADER = "#!AMR\n".getBytes();
	private static final int PCM_FRAME_BYTES = 320;
	private static final int NO_DATA_FRAME = 0x7C;

	public static void pcm2Amr(String pcmPath, String amrPath) {
		long pcmBytes = 0;
		byte[] buffer = new byte[PCM_FRAME_BYTES];
		try (InputStream pcm = new FileInputStream(pcmPath)) {
			for (int length; (length = pcm.read(buffer)) != -1; ) {
				pcmBytes += length;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		try (OutputStream amr = new FileOutputStream(amrPath)) {
			amr.write(HEADER);
			for (long frames = (pcmBytes + PCM_FRAME_BYTES - 1) / PCM_FRAME_BYTES; frames > 0; frames--) {
				amr.write(NO_DATA_FRAME);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
