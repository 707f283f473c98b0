/*
 * Extends GLSurfaceView by plugging in custom config, context and window-surface factories and by
 * driving rendering from its own thread. The view stays in when-dirty mode, and a RenderLoop
 * thread calls requestRender about every 33.3 ms. onResume starts the loop and onPause stops it.
 * RenderLoop_Sleep suppresses render requests without ending the thread, and the view remembers
 * that state for loops started later. Other threads can make a sub context or the shared context
 * current under contextLock, using the window surface or the 1x1 dummy surface from the surface
 * factory.
 */
package dalnorix;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.Choreographer;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLSurface;

class OpenGLView extends GLSurfaceView {
	public				spActivity		m_Activity;

	public 			OpenGLRenderer 	renderer;
	public 			OpenGLConfigChooser    configChooser;
	public 			OpenGLContextFactory   contextFactory;
	public 			OpenGLWindowSurfaceFactory windowSurfaceFactory;
	/**
	 * Serializes sub-context creation and the shared-context bind and unbind calls made from
	 * worker threads.
	 */
	public				final Object	contextLock = new Object();


	public class RenderLoop implements Runnable {
		public long	sleepMillis = 16L;
		public int	sleepNanos  = 6666;

		public int	swapInterval = 1;
		/**
		 * Volatile, so the render thread sees the write from exitRenderTH without taking a lock.
		 */
		public volatile boolean exitRequested = false;

		public boolean sleeping = false;

		public class CVSync implements Choreographer.FrameCallback {

			/**
			 * Incremented by doFrame and reset to zero by waitVStart once it reaches swapInterval.
			 */
			public	int		pendingFrames;
			public	int		frameCount;
			public   long	lastFrameTime = 0;

			public final Choreographer choreographer;



			public void stop() {
				choreographer.removeFrameCallback(this);
			}
			public void start() {
				lastFrameTime = System.nanoTime();
				choreographer.postFrameCallback(this);
			}

			/**
			 * Choreographer.getInstance needs the calling thread to have a Looper, so this object
			 * must be built on such a thread.
			 */
			public CVSync() {
				setRenderMode(RENDERMODE_WHEN_DIRTY);
				choreographer = Choreographer.getInstance();
				pendingFrames = 0;
				frameCount = 0;
				lastFrameTime = 0;
			}


			/**
			 * Spins until doFrame has counted swapInterval frames; with swapInterval at 2, it
			 * returns on every second frame callback.
			 */
			public void waitVStart(){
				while(pendingFrames < swapInterval ){}
				pendingFrames = 0;
			}

			synchronized public int getCountFrame(){
				int count = frameCount;
				notifyAll();
				return count;
			}

			synchronized public long getTimeLastRender(){
				long ret = lastFrameTime;
				notifyAll();
				return ret;
			}


			@Override
			public void doFrame(long tm) {

				pendingFrames++;			  // 待機中のフレーム
				frameCount++;				  // 経過フレーム数
				lastFrameTime  = tm;
				// Reposting from inside the callback keeps it firing on each frame until stop
				// removes it.
				choreographer.postFrameCallback(this);
			}

		}




		public RenderLoop(){
			// In when-dirty mode a frame is drawn only when requestRender is called, so this loop
			// sets the frame rate.
			OpenGLView.this.setRenderMode(RENDERMODE_WHEN_DIRTY);
			// 1フレームの待ち時間 (ミリ秒 + ナノ秒)
			sleepMillis = 33;
			// 33333333 - 33 * 1000000 = 333333 ns, so each sleep lasts 33.333333 ms, which gives
			// about 30 render requests per second.
			sleepNanos = (int)(33333333 - sleepMillis * 1000000L);
			exitRequested = false;
			swapInterval = 2;

			new CVSync();

			// The thread starts inside the constructor, so creating a RenderLoop is enough to
			// begin requesting frames.
			new Thread(this, "RenderLoopTH").start();
		}


		/**
		 * The thread leaves its loop only after its current sleep ends; nothing waits for it to
		 * finish.
		 */
		public void exitRenderTH(){
			exitRequested = true;
		}


		@Override
		public void run() {
			// 描画要求のタイミング制御
			while(exitRequested == false){

				boolean sleep;
				// Read under this object's lock, the same lock setSleep takes when writing the
				// flag.
				synchronized(this){
					sleep = sleeping;
				}
				if(!sleep) {
					OpenGLView.this.requestRender();
				}

				// スリープの時間を伸ばすと、呼び出し間隔が開く
				try {
					Thread.sleep(sleepMillis, sleepNanos);
				} catch (InterruptedException e) {
				}
			}
		}

		synchronized public void setSleep(boolean sleep) {
			sleeping = sleep;
        }

	}

	public RenderLoop 	renderLoop = null;


	public boolean	SetConfigQualityLevel( int	level ){
		boolean ret = false;
		if(configChooser!=null){
			ret = configChooser.setQualityLevel(level);
		}
		return ret;
	}



	/**
	 * The reference is dropped at once, so a following RenderLoop_Start creates a new thread even
	 * if the old one is still in its last sleep.
	 */
	synchronized public void RenderLoop_Stop(){

		if(renderLoop != null){
			renderLoop.exitRenderTH();
			renderLoop = null;
		}
	}

     public boolean sleeping = false;
     public int startCount = 0;



	/**
	 * When a loop is already running, this only increments the count; a new loop takes the last
	 * sleep state set by RenderLoop_Sleep.
	 */
	synchronized public void RenderLoop_Start(){

		++startCount;

		if(renderLoop == null){
			renderLoop = new RenderLoop();
			renderLoop.setSleep(sleeping);
		}
	}

	/**
	 * Creates a sub context that shares the master's objects and makes it current on the calling
	 * thread with the window surface; returns null while the factory has no master.
	 */
	public EGLContext CreateSubContextAndBindThread(int id){
        EGLContext ret = null;

		synchronized(contextLock){
				if(contextFactory != null){
					EGLSurface surf = windowSurfaceFactory.GetSurface();
					ret = contextFactory.createSubContext();
					contextFactory.bindSubContextThread(ret,surf);
				}
           }
        return ret;
	}


    public boolean IsPackedDepthStencilSupported(){
		return renderer.IsPackedDepthStencilSupported();
    }



    public final void initView(spActivity activity) {
		// GLSurfaceView requires the client version and all three factories to be set before
		// setRenderer, which starts the GL thread.
		setEGLContextClientVersion(2);

		int qualityLevel = WrapJNI.getQualityLevel();

         configChooser = new OpenGLConfigChooser( qualityLevel );
		 contextFactory = new OpenGLContextFactory();
 		 windowSurfaceFactory = new OpenGLWindowSurfaceFactory();

		setEGLConfigChooser(configChooser);
		setEGLContextFactory(contextFactory);
		setEGLWindowSurfaceFactory(windowSurfaceFactory);

		m_Activity  = activity;
		renderer = new OpenGLRenderer();
		renderer.SetOwner(this);
		setRenderer(renderer);
	}


	//コンストラクタ
	public OpenGLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView((spActivity) context);
	}

	public OpenGLView(Context context, spActivity activity) {
		super(context);
		initView(activity);
	}


	public void bindSharedContext(){
		// Binds the shared context to the 1x1 pbuffer surface, so the calling thread can use it
		// without the window surface.
		synchronized(contextLock){
			if(contextFactory != null){
                EGLContext sc = contextFactory.GetSharedContext();
				EGLSurface surf = windowSurfaceFactory.GetDummySurface();
				contextFactory.bindSubContextThread(sc,surf);
			}
		}
	}

	public void unbindSharedContext() {
		synchronized(contextLock){
			if(contextFactory != null){
				contextFactory.unbindSubContextThread();
			}
		}
	}




	@Override
	public void setEGLContextClientVersion(int version) {
		super.setEGLContextClientVersion(version);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends the render-request thread together with the GL thread pause; onResume starts a
		// fresh one.
		RenderLoop_Stop();
	}

	@Override
	public void onResume(){
		super.onResume();
		RenderLoop_Start();
	}

	/**
	 * Also stored in the view, so a loop created later by RenderLoop_Start begins in the same
	 * state.
	 */
	synchronized public void RenderLoop_Sleep(final boolean sleep){
		sleeping = sleep;

		if(renderLoop != null){
			renderLoop.setSleep(sleep);
		}
	}

}
