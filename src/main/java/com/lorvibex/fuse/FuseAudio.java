/*
 * Streams PCM from a native mixer into an AudioTrack. The constructor hands the instance to native
 * code, which then drives AudioCreate, AudioStart, AudioPlay and AudioStop. AudioStart primes the
 * track with a zero-filled buffer and asks for a callback every half buffer. Each callback has
 * native code mix that many frames into a direct buffer, then copies the frames into a byte array
 * and writes them to the track.
 */
package com.lorvibex.fuse;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class FuseAudio implements AudioTrack.OnPlaybackPositionUpdateListener {
	private ByteBuffer 	m_mixbuf;
	private byte[]		m_intbuf;
	private int 		m_bytesperframe;
	private AudioTrack 	m_track;
	private boolean 	m_started;
	private boolean     m_initialized;
	private int 		m_lastframe;
	private int 		m_trackbuf_size;
	
	public FuseAudio() {
		FuseAudioUpdate(this);
	}
	
	static FuseAudio Create() {
		return new FuseAudio();
	}
	
	int AudioCreate(int samplerate, int channels, int bits, int mixbufsize) {
		m_started = false;
		m_initialized = false;
		// Twice the minimum size: for example, a minimum of 4096 bytes gives 8192.
		m_trackbuf_size = 2 * AudioTrack.getMinBufferSize(
			samplerate, 
			channels == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO, 
			bits == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT
		);
		m_track = new AudioTrack(
			AudioManager.STREAM_MUSIC,
			samplerate, 
			channels == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO, 
			bits == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT,
			m_trackbuf_size,
			AudioTrack.MODE_STREAM
		);
		// For stereo 16-bit this is 2 × 16 / 8 = 4 bytes.
		m_bytesperframe = channels * bits / 8;
		m_mixbuf = ByteBuffer.allocateDirect(m_trackbuf_size);
		m_intbuf = new byte[m_trackbuf_size];
		// Both channels play at a quarter of the maximum gain.
		m_track.setStereoVolume(AudioTrack.getMaxVolume() / 4, AudioTrack.getMaxVolume() / 4);
		return 0;
	}
	
	void AudioStop() {
		if (m_started) {
			m_started = false;
			m_track.flush();
			m_track.stop();
		}
	}
	
	int AudioStart() {
		if (m_started)
			return 0;
		m_started = true;
		m_initialized = true;
		m_track.setPlaybackPositionUpdateListener(this);
		// The period is half the buffer in frames: 8192 / (2 × 4) = 1024 frames, or 4096 bytes.
		m_track.setPositionNotificationPeriod(m_trackbuf_size / (2 * m_bytesperframe));
		m_lastframe = 0;
		m_track.play();
		// m_intbuf is still all zeros here, so this fills the whole track buffer with silence.
		// Later writes refill it half by half.
		m_track.write(m_intbuf, 0, m_trackbuf_size);
		return 1;
	}
	
	/**
	 * Unlike AudioStart, this resumes play without writing data or resetting the listener.
	 */
	void AudioPlay() {
		if (!m_started)
			m_track.play();
		m_started = true;
	}

	public void onPeriodicNotification(AudioTrack track) {
		if (m_started) {
			int frames = track.getPositionNotificationPeriod();
			FuseAudioMix(m_mixbuf, frames);
			// get advances the buffer position, so it is reset to 0. This makes the next copy read
			// from the start again.
			m_mixbuf.get(m_intbuf, 0, frames * m_bytesperframe);
			((Buffer)m_mixbuf).position(0);
			track.write(m_intbuf, 0, frames * m_bytesperframe);
		}
	}

	public void onMarkerReached(AudioTrack track) {
	}
	
	private static native void	FuseAudioUpdate(FuseAudio at);
	private static native void	FuseAudioMix(ByteBuffer buf, int frames);
};
