/*
 * Picks an EGL configuration for GLSurfaceView with 8-bit RGBA, 24-bit depth, 8-bit stencil and
 * OpenGL ES 2 rendering, and with multisampling chosen by qualityLevel. chooseConfig fetches the
 * matching configs, then scans them in returned order for one with no sample buffers (level 0), 2
 * samples (level 1) or 4 samples (any other level). If none matches, it falls back to the first
 * config. setQualityLevel maps a five-step setting onto those levels and reports a change, but the
 * config is chosen again only when chooseConfig runs.
 */
package dalnorix;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class OpenGLConfigChooser implements GLSurfaceView.EGLConfigChooser {
	
	public int qualityLevel;
	/**
	 * One-element scratch array reused for the config count and each attribute read. It is
	 * allocated in chooseConfig, so getConfigAttrib depends on chooseConfig having run.
	 */
	public int[] valueBuffer;

	public OpenGLConfigChooser(int qlvlidx) {
		// Stores the level as given, without the mapping setQualityLevel applies. Any value other
		// than 0 or 1 selects 4 samples.
		this.qualityLevel = qlvlidx;
	}
	
    //--------------------------------------------------------------------------------------------------------------------------------------
    public final int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
    	// Returns -1 when the query fails. Since -1 never equals 0, 1, 2 or 4, a failed query
    	// never selects a config.
    	return egl.eglGetConfigAttrib(display, config, attribute, this.valueBuffer) ? this.valueBuffer[0] : -1;
    }
    
    //--------------------------------------------------------------------------------------------------------------------------------------
	@Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		
        // Get the number of available configurations for our combination of flags.
    	this.valueBuffer = new int[1];
    	int[] confAttr = new int[] {
			EGL10.EGL_RED_SIZE, 8,
			EGL10.EGL_GREEN_SIZE, 8,
			EGL10.EGL_BLUE_SIZE, 8,
			EGL10.EGL_ALPHA_SIZE, 8,
			EGL10.EGL_DEPTH_SIZE, 24,
			EGL10.EGL_STENCIL_SIZE, 8,
			EGL10.EGL_LEVEL, 0,
			EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
			EGL10.EGL_NONE 
    	};
        // This first call passes a null array, so it only writes the number of matching configs
        // into valueBuffer[0].
        if (!egl.eglChooseConfig(display, confAttr, null, 0, this.valueBuffer)) {
            throw new IllegalArgumentException("eglChooseConfig failed");
        }

        // Allocate enough space for all the configs.
        int numConfigs = this.valueBuffer[0];
        // Returns null when no config matches, rather than throwing as the failure branches do.
        if (numConfigs<=0) return null;
        
        EGLConfig configs[] = new EGLConfig[numConfigs];
        if (!egl.eglChooseConfig(display, confAttr, configs, numConfigs, this.valueBuffer)) {
            throw new IllegalArgumentException("data eglChooseConfig failed");
        }

        // Locate index that match our criteria.
        int bestIndex = -1;
                
        switch(this.qualityLevel) {
        case 0:
	        for (int i=0; i<numConfigs; i++) {
	            if (getConfigAttrib(egl, display, configs[i], EGL10.EGL_SAMPLE_BUFFERS)==0) {
	                bestIndex = i;
	                break;
	            }
	        }	        	
        	break;
        	        
        case 1:
	        for (int i=0; i<numConfigs; i++) {
	            // Level 1 requires multisampling with exactly 2 samples, so a 4-sample config does
	            // not match here.
	            if (getConfigAttrib(egl, display, configs[i], EGL10.EGL_SAMPLE_BUFFERS)==1 &&  getConfigAttrib(egl, display, configs[i], EGL10.EGL_SAMPLES)==2) {
	                bestIndex = i;
	                break;
	            }
	        }	        	
        	break;
        	
        default:
	        for (int i=0; i<numConfigs; i++) {
	            if (getConfigAttrib(egl, display, configs[i], EGL10.EGL_SAMPLE_BUFFERS)==1 &&  getConfigAttrib(egl, display, configs[i], EGL10.EGL_SAMPLES)==4) {
	                bestIndex = i;
	                break;
	            }
	        }	        	
        	break;
        }
        
        // With no exact match the first returned config is used. For example, on a device without
        // 2x multisampling, level 1 gets configs[0].
        if (bestIndex<0) bestIndex = 0;

        // Return best matching configuration or throw an error.
        EGLConfig configChosen = (numConfigs > 0 ? configs[bestIndex] : null);
        if (configChosen == null) {
            throw new IllegalArgumentException("No config chosen");
        }
        return configChosen;
    }
        
	//--------------------------------------------------------------------------------------------------------------------------------------
	public boolean setQualityLevel(int level) {

		// Maps a setting of 0..4 to level 0, 0, 1, 1, 2, so 3 gives 2 samples and 4 gives 4
		// samples. A setting outside 0..4 throws ArrayIndexOutOfBoundsException.
		int[] quality = new int[] { 0,0,1,1,2 };
		level = quality[level];
		
		// Returns true only when the mapped level differs. For example, a setting of 0 followed by
		// 1 maps to 0 both times and returns false.
		if (this.qualityLevel != level) {
			this.qualityLevel = level;			
			return true;
		}
		return false;
	}	
}
