/*
 * Creates and tracks the EGL contexts for a GLSurfaceView: one master context that the view
 * renders with, one shared context, and any number of sub contexts, all of which share GL objects
 * with the master. createContext must run first, because it stores the EGL instance, display and
 * config that createSubContext, destroySubContext and the bind methods reuse. Worker threads get a
 * sub context from createSubContext and make it current with bindSubContextThread. When
 * destroyContext is given the master, it also destroys every registered sub context and the shared
 * context.
 */
package dalnorix;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class OpenGLContextFactory implements GLSurfaceView.EGLContextFactory {

    /**
     * Created on the first createContext call and returned again on each later call; only
     * destroyContext sets it back to null.
     */
    public EGLContext masterContext 	= null;
    public EGLContext sharedContext 	= null;

    public EGL10 		eglInstance;
    public EGLDisplay 	eglDisplay;
    public EGLConfig 	eglConfig;

    /**
     * Holds only the non-null contexts made by createSubContext; it is changed inside this
     * object's synchronized methods.
     */
    public final ArrayList subContexts = new ArrayList();

    /**
     * Requests an OpenGL ES 2.0 context; the attribute list ends with EGL_NONE, as EGL requires.
     */
    public final int[] contextAttribs = {
        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
        EGL10.EGL_NONE };


    public EGLContext GetMasterContext(){
        return masterContext;
    }


    public EGLContext GetSharedContext(){
        return  sharedContext;
    }


    /**
     * Returns false only for a null context; if eglMakeCurrent fails, the method still returns
     * true after reading and discarding the error with eglGetError.
     */
    public boolean bindSubContextThread(EGLContext sc,EGLSurface surf) {
        if(sc==null)return false;
        if(!eglInstance.eglMakeCurrent(
                        eglDisplay,
                        surf,
                        surf,
                        sc)){
            // 失敗してもエラーを取得するだけで処理は続ける
            eglInstance.eglGetError();
        }
        return true;
    }


    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config){

        // The shared context is made right after the master and passes the master as its share
        // context, so textures and buffers made in either one are visible to both.
        if(masterContext == null){
            masterContext = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, contextAttribs);

            if(sharedContext == null){
                sharedContext = egl.eglCreateContext(display, config,
                        masterContext,
                        contextAttribs);
            }
        }

        // サブコンテキストを作るために記憶
        eglInstance = egl;
        eglDisplay = display;
        eglConfig = config;

        return masterContext;
    }



    public synchronized EGLContext createSubContext(){
        EGLContext master = this.masterContext;
        // Returns null until createContext has made the master; otherwise the new context shares
        // objects with the master.
        if(master == null) {
            return null;
        }

        // サブコンテキスト作成
        EGLContext sc = eglInstance.eglCreateContext(eglDisplay,eglConfig,master,contextAttribs);

        if(sc != null) {
            // 作成できたものだけ登録
            subContexts.add(sc);
        }
        return sc;
    }



    public synchronized void destroyAllSubContext() {

        for (int i = 0; i < subContexts.size(); i++) {
            // Each context is destroyed with the display stored by createContext, and then the
            // list is cleared so destroySubContext finds no stale entries.
            eglInstance.eglDestroyContext(eglDisplay, (EGLContext) subContexts.get(i));
        }
        subContexts.clear();
    }


    @Override
    public void destroyContext(EGL10 egl,EGLDisplay display,EGLContext sc) {

        // Any context other than the master is ignored; destroying the master also destroys all
        // registered sub contexts and the shared context.
        if(masterContext != null && masterContext == sc) {
            egl.eglDestroyContext(display,masterContext);
            masterContext = null;

            destroyAllSubContext();

            if(sharedContext != null){
                egl.eglDestroyContext(eglDisplay, sharedContext);
                sharedContext = null;
            }
        }
    }

    public synchronized void destroySubContext(EGLContext sc) {
        if(sc==null) return;
        // Contexts that are not in subContexts, such as the master or the shared context, are left
        // untouched.
        if(subContexts.contains(sc)){
            eglInstance.eglDestroyContext(eglDisplay,sc);
            subContexts.remove(sc);

        }
    }


    /**
     * Detaches whatever context is current on the calling thread, leaving that thread with no
     * surface and no context.
     */
    public  void unbindSubContextThread(){
        eglInstance.eglMakeCurrent(
                eglDisplay,
                EGL10.EGL_NO_SURFACE,
                EGL10.EGL_NO_SURFACE,
                EGL10.EGL_NO_CONTEXT);

    }


}
