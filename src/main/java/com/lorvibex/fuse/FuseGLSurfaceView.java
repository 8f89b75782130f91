/*
 * GL surface view that takes focus, including in touch mode, and installs a FuseRenderer. A custom
 * EGL config chooser first asks for RGB 5-6-5 with a 16-bit depth buffer and no alpha or stencil.
 * If nothing matches, it retries asking only for 16-bit depth. It returns the first config EGL
 * reports.
 */
package com.lorvibex.fuse;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class FuseGLSurfaceView extends GLSurfaceView {
	FuseRenderer m_renderer;
	public FuseGLSurfaceView(Context context) {
		super(context); 
	    setFocusable(true);
	    setFocusableInTouchMode(true);
	    m_renderer = new FuseRenderer();
	    setEGLConfigChooser(
    		new GLSurfaceView.EGLConfigChooser() {
				public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
					EGLConfig config[] = new EGLConfig[1];
					int numconfigs[] = new int[1];
					int spec[] =  { 
						EGL10.EGL_RED_SIZE, 		5,
						EGL10.EGL_BLUE_SIZE, 		5, 
						EGL10.EGL_GREEN_SIZE, 		6, 
						EGL10.EGL_DEPTH_SIZE, 		16, 
						EGL10.EGL_STENCIL_SIZE, 	0, 
						EGL10.EGL_ALPHA_SIZE,		0, 
						EGL10.EGL_NATIVE_RENDERABLE,	0,
						EGL10.EGL_NONE 
					};
					// Asks for at most one config. The number of matches goes into numconfigs[0].
					egl.eglChooseConfig(display, spec, config, 1, numconfigs);
					// no match: fall back to asking only for a 16-bit depth buffer
					if (numconfigs[0] == 0) {
						// The array is cut short at index 2 by EGL_NONE, so the remaining pairs
						// are ignored.
						spec[0] = EGL10.EGL_DEPTH_SIZE;
						spec[1] = 16;
						spec[2] = EGL10.EGL_NONE;
						egl.eglChooseConfig(display, spec, config, 1, numconfigs);
					}
					return config[0];
				}
			}
	    );
	    // GLSurfaceView requires the config chooser to be set before setRenderer, which also
	    // starts the render thread.
	    setRenderer(m_renderer);
	}
}
