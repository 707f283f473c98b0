/*
 * Creates the view's window surface together with a 1x1 pbuffer surface from the same config.
 * OpenGLView binds the shared context to the pbuffer. The factory keeps both surfaces for its
 * getters and destroys them together.
 */
package dalnorix;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class OpenGLWindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {
    public EGLSurface windowSurface = null;

	public EGLSurface dummySurface;

	public  EGLSurface GetDummySurface(){
		return dummySurface;
	}

	public  EGLSurface GetSurface(){
		return windowSurface;
	}

	@Override
	public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
										  EGLConfig config, Object nativeWindow) {

		try {
			// Cleared first, so that if eglCreateWindowSurface throws IllegalArgumentException for
			// an unusable native window, the exception is swallowed and null is returned.
			windowSurface = null;
			windowSurface = egl.eglCreateWindowSurface(display,
					config, nativeWindow, null);

			dummySurface = egl.eglCreatePbufferSurface(display, config, new int[]{
					EGL10.EGL_WIDTH, 1,
					EGL10.EGL_HEIGHT, 1,
					EGL10.EGL_NONE
			});

		} catch (java.lang.IllegalArgumentException e) {
		}

		return windowSurface;
	}

    @Override
    public void destroySurface(EGL10 egl,EGLDisplay display,EGLSurface surface){
		// Only the surface this factory created is destroyed, and the dummy surface is destroyed
		// along with it.
		if(windowSurface == surface){
			if(!egl.eglDestroySurface(display,surface)){
				egl.eglGetError();
			}

			if(dummySurface != null){
				egl.eglDestroySurface(display, dummySurface);
				dummySurface = null;
			}
			windowSurface = null;
		}
    }
}
