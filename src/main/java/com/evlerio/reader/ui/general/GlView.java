/*
 * A transparent GLES 2.0 surface that draws a set of models, each with its own current transform
 * and an optional animation. Public calls do not touch the scene directly. They queue runnables,
 * and a handler applies each batch under the lock on the model map. The render thread takes the
 * same lock every frame to destroy removed models, build new ones, step animations and draw.
 * Models are drawn in the order they were added.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.animation.AnimationUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlView extends GLSurfaceView {
	private int mBkgdColor = Color.argb(0, 0, 0, 0);
	
	/**
	 * Models already taken out of the map, waiting for the render thread to destroy them.
	 */
	private LinkedList<GlModel> mRemovedModelList = new LinkedList<GlModel>();
	private LinkedList<Runnable> mPendingChangeList = new LinkedList<Runnable>();
	/**
	 * Insertion-ordered, so draw order follows the order of addModel calls; also the lock shared
	 * by the handler and the renderer.
	 */
	private LinkedHashMap<GlModel, GlModelInfo> mModelInfoMap = new LinkedHashMap<GlModel, GlModelInfo>();
	
	private class GlModelRenderer implements Renderer {
		private float[] mWorldMatrix = new float[16];
		
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}
		
		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			GLES20.glViewport(0, 0, width, height);
			// Orthographic projection centred on the surface with one unit per pixel.
			float[] projectionMatrix = new float[16];
			Matrix.orthoM(projectionMatrix, 0, -width / 2.0f, width / 2.0f, -height / 2.0f, height / 2.0f, 0.0f, Integer.MAX_VALUE);
			float[] viewMatrix = new float[16];
			Matrix.setIdentityM(viewMatrix, 0);
			Matrix.translateM(viewMatrix, 0, -width / 2.0f, height / 2.0f, 0.0f);
			// Rotating 180 degrees about x and then shifting turns (x, y) into (x - w/2, h/2 - y),
			// so (0, 0) lands top-left and (w, h) bottom-right: pixel coordinates with y pointing
			// down.
			Matrix.rotateM(viewMatrix, 0, 180.0f, 1.0f, 0.0f, 0.0f);
			Matrix.multiplyMM(mWorldMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
			// Each model keeps a copy of the world matrix from its last build, so all of them are
			// rebuilt with the new one.
			synchronized (mModelInfoMap) {
				Iterator<Map.Entry<GlModel, GlModelInfo>> iter = mModelInfoMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<GlModel, GlModelInfo> entry = iter.next();
					entry.getKey().rebuild(mWorldMatrix);
				}				
			}
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			// The colour channels are 0..255 and GL wants 0..1, e.g. alpha 128 becomes about 0.5.
			GLES20.glClearColor((float)Color.red(mBkgdColor) / 255.0f, (float)Color.green(mBkgdColor) / 255.0f, (float)Color.blue(mBkgdColor) / 255.0f, (float)Color.alpha(mBkgdColor) / 255.0f);
	        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	        synchronized (mModelInfoMap) {
	        	// Destroy runs on the render thread before drawing, so a removed model is released
	        	// on the frame after its removal.
	        	Iterator<GlModel> iterRemove = mRemovedModelList.iterator();
				while (iterRemove.hasNext()) {
					GlModel model = iterRemove.next();
					model.destroy();
				}
				mRemovedModelList.clear();
				Iterator<Map.Entry<GlModel, GlModelInfo>> iter = mModelInfoMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<GlModel, GlModelInfo> entry = iter.next();
					GlModel model = entry.getKey();
					GlModelInfo modelInfo = entry.getValue();
					// Models added since the last surface change are built on their first frame.
					if (model.hasBuilt() == false) {
						model.rebuild(mWorldMatrix);
					}
					if (modelInfo.mAnimation != null) {
						// An animation made without a start transform begins from wherever the
						// model is now.
						if (modelInfo.mAnimation.getStartTransform() == null) {
							modelInfo.mAnimation.setStartTransform(modelInfo.mCurrentTransform);
						}
						modelInfo.mAnimation.setCurrentTime(AnimationUtils.currentAnimationTimeMillis());
						modelInfo.mCurrentTransform = modelInfo.mAnimation.getCurrentTransform();
						// The last transform of a finished animation stays as the model's current
						// transform.
						if (modelInfo.mAnimation.hasEnded()) {
							modelInfo.mAnimation = null;
						}
					}
					model.setLocalMatrix(modelInfo.mCurrentTransform.getMatrix());
					model.setAlpha(modelInfo.mCurrentTransform.getOpacity());
					model.draw();
				}
	        }
		}
	}
	
	private static class GlModelInfo {
		/**
		 * Per-model state: the running animation, null when none, and the transform last applied.
		 */
		public GlAnimation mAnimation = null;
		public GlTransform mCurrentTransform = null;
	}
	
	private GlViewListener mViewListener;
	
	public GlView(Context context) {
		this(context, null);
	}

	public GlView(Context context, GlViewListener viewListener) {
		super(context);
		mViewListener = viewListener;
	    // The surface sits above the window, and its transparent pixels show what lies beneath.
	    setEGLContextClientVersion(2);
	    setZOrderOnTop(true);
	    getHolder().setFormat(PixelFormat.TRANSPARENT);
	    setRenderer(new GlModelRenderer());
	}
	
	public void setGlViewListener(GlViewListener viewListener) {
		mViewListener = viewListener;
	}
	
	/**
	 * Returns null for a model not in the map, including one whose addModel is still queued.
	 */
	public GlTransform getCurrentTransform(GlModel model) {
		synchronized (mModelInfoMap) {
			GlModelInfo modelInfo = mModelInfoMap.get(model);
			if (modelInfo != null) {
				return modelInfo.mCurrentTransform;
			}
			else {
				return null;
			}
		}
	}
	
	/**
	 * Adding a model already present replaces its entry, and with it any animation.
	 */
	public void addModel(final GlModel model, final GlTransform transform) {
		addPendingChange(new Runnable() {
			@Override
			public void run() {
				GlModelInfo modelInfo = new GlModelInfo();
				modelInfo.mCurrentTransform = transform;
				modelInfo.mAnimation = null;
				mModelInfoMap.put(model, modelInfo);
			}			
		});
	}
	
	/**
	 * The listener is told when the queued change runs, before the render thread has destroyed the
	 * model.
	 */
	public void removeModel(final GlModel model) {
		addPendingChange(new Runnable() {
			@Override
			public void run() {
				GlModelInfo modelInfo = mModelInfoMap.get(model);
				if (modelInfo.mAnimation != null) {
					modelInfo.mAnimation.cancel();
					modelInfo.mAnimation = null;
				}
				mModelInfoMap.remove(model);
				mRemovedModelList.add(model);
				notifyModelRemoved(model);
			}
		});
	}
	
	/**
	 * This and animate cancel any running animation before the replacement takes over.
	 */
	public void transform(final GlModel model, final GlTransform transform) {
		addPendingChange(new Runnable() {
			@Override
			public void run() {
				GlModelInfo modelInfo = mModelInfoMap.get(model);
				if (modelInfo.mAnimation != null) {
					modelInfo.mAnimation.cancel();
					modelInfo.mAnimation = null;
				}
				modelInfo.mCurrentTransform = transform;
			}
		});
	}
	
	public void animate(final GlModel model, final GlAnimation animation) {
		addPendingChange(new Runnable() {
			@Override
			public void run() {
				GlModelInfo modelInfo = mModelInfoMap.get(model);
				if (modelInfo.mAnimation != null) {
					modelInfo.mAnimation.cancel();
					modelInfo.mAnimation = null;
				}
				modelInfo.mAnimation = animation;
			}
		});
	}
	
	@Override
	public void setBackgroundColor(int color) {
		mBkgdColor = color;
	}
	
	/**
	 * The handler binds to the calling thread's Looper, so callers need one. A message is posted
	 * only when the queue is empty, and later calls just join the list until it is handled. The
	 * whole list is then drained in one pass under the map lock, so the renderer never draws a
	 * half-applied batch.
	 */
	private void addPendingChange(Runnable runnable) {
		if (mPendingChangeList.size() == 0) {
			new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					synchronized (mModelInfoMap) {
						while (mPendingChangeList.size() > 0) {
							Runnable runnable = mPendingChangeList.removeFirst();
							runnable.run();
						}
					}
					return true;
				}
			}).sendEmptyMessage(0);
		}
		mPendingChangeList.add(runnable);
	}
	
	private void notifyModelRemoved(GlModel model) {
		if (mViewListener != null) {
			mViewListener.onModelRemoved(this, model);
		}
	}
	
	private boolean checkAccess() {
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}
}
