/*
 * Runs each frame through native calls in WrapJNI, finishes the activity once native code reports
 * termination, and records at surface creation whether packed depth-stencil is available.
 */
package dalnorix;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLRenderer implements GLSurfaceView.Renderer {


	public				boolean packedDepthStencilSupported = false;

	public 			OpenGLView		ownerView;

	public boolean exitRequested = false;

    public  boolean IsPackedDepthStencilSupported(){
        return packedDepthStencilSupported;
    }


	public void	SetOwner( OpenGLView	view ){
		ownerView = view;
	}


    @Override
    public void onDrawFrame(GL10 gl)
    {
		// The main-thread step and the drawing run between the lock and unlock calls; the sound
		// update runs after the unlock.
		WrapJNI.sleepAppLock();
		WrapJNI.loopMainTH();
		WrapJNI.drawApp();		// 画面表示

		WrapJNI.sleepAppUnLock();
		WrapJNI.updateAppSound();	// サウンド


		// 終了
		if(WrapJNI.IsTermApp() != 0 && exitRequested == false){

			spActivity.ms_spActivity.finish();

			// Makes sure finish() is called only once, even while IsTermApp keeps returning
			// nonzero on later frames.
			exitRequested = true;

		}

	}



    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {

		String gl_extensions = gl.glGetString(GL10.GL_EXTENSIONS);
		// Searches the GL extension string for the packed depth-stencil extension name.
		packedDepthStencilSupported =
				(gl_extensions.indexOf("OES_packed_depth_stencil") >   0);

    }


    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {

	}

}
