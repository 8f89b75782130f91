/*
 * Callbacks on the GL render thread forward surface creation, resize and per-frame drawing to
 * native code. Each surface creation makes a new FuseAudio, which registers itself with native
 * code, and then calls FuseOnSurfaceCreate. getConfigSpec returns the same attribute list as the
 * view's first config request.
 */
package com.lorvibex.fuse;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class FuseRenderer implements GLSurfaceView.Renderer {
	private FuseAudio m_audio;
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		m_audio = new FuseAudio();
		FuseOnSurfaceCreate(this);
	}
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		FuseOnResize(width, height);
	}
	public void onDrawFrame(GL10 gl) {
		FuseOnDraw(this);
	}
	public int[] getConfigSpec() {
		return new int[] { 
			EGL10.EGL_RED_SIZE, 		5,
			EGL10.EGL_BLUE_SIZE, 		5, 
			EGL10.EGL_GREEN_SIZE, 		6, 
			EGL10.EGL_DEPTH_SIZE, 		16, 
			EGL10.EGL_STENCIL_SIZE, 	0, 
			EGL10.EGL_ALPHA_SIZE,		0, 
			EGL10.EGL_NATIVE_RENDERABLE,	0,
			EGL10.EGL_NONE 
		};
	}
	private static native int  FuseOnSurfaceCreate(FuseRenderer r);
	private static native void FuseOnResize(int w, int h);
	private static native int  FuseOnDraw(FuseRenderer r);
}
