/*
 * Flips a card-like container around its vertical axis in two chained halves. A run built with the
 * seven-view constructor turns from 0 to 90 degrees while moving in depth. Once applyRotation has
 * set its listener and that run ends, a posted task hides the first view, shows the second and
 * starts a second instance from 90 to 180 degrees. Each frame builds the matrix with a Camera and
 * pivots it on the container's centre.
 */
package com.quanetix.android.utility;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class FlashCardAnimation extends Animation {
	// View references
	View view1;
	View view2;
	ViewGroup container;

	public static final int ANIMATION_TYPE_NONE = -1;
	public static final int ANIMATION_TYPE_TURN_OVER_TO_ANSWER = 0;
	public static final int ANIMATION_TYPE_TURN_OVER_TO_QUESTION = 1;

	boolean switched;

	Camera mCamera;

	// Animation values
	final float mFromDegrees;
	final float mToDegrees;
	final float mCenterX;
	final float mCenterY;
	boolean reverse;
	float depthZ;

	public FlashCardAnimation(float fromDegrees, float toDegrees, ViewGroup container, View view1, View view2,
			View rotationView1, View rotationView2, View contentContainer1, View contentContainer2) {

		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		// The pivot comes from the container's size at construction, so the container must already
		// be laid out; at zero size the turn pivots on the top-left corner.
		mCenterX = container.getWidth() / 2.0f;
		mCenterY = container.getHeight() / 2.0f;

		initViews(container, view1, view2, rotationView1, rotationView2, contentContainer1, contentContainer2);
		
		reverse = false;
		// With reverse false, z = depthZ * (1 - t), so this half moves from -710 at t=0 to 0 at
		// the end.
		depthZ = -710f;
	}

	public FlashCardAnimation(ViewGroup container, View view1, View view2, View rotationView1, View rotationView2,
			View contentContainer1, View contentContainer2) {
		mFromDegrees = 0;
		mToDegrees = 90;
		mCenterX = container.getWidth() / 2.0f;
		mCenterY = container.getHeight() / 2.0f;

		initViews(container, view1, view2, rotationView1, rotationView2, contentContainer1, contentContainer2);
		
		reverse = true;
		// With reverse true, z = depthZ * t, so at t=0.5 the card sits at z=355 with 45 degrees of
		// turn.
		depthZ = 710f;
	}

	private void initViews(ViewGroup container, View view1, View view2, View rotationView1, View rotationView2,
			View contentContainer1, View contentContainer2) {
		this.container = container;
		this.view1 = view1;
		this.view2 = view2;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		mCamera = new Camera();

		switched = false;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		final float fromDegrees = mFromDegrees;
		final float centerX = mCenterX;
		final float centerY = mCenterY;
		final Camera camera = mCamera;
		final Matrix matrix = t.getMatrix();
		final boolean r = this.reverse;
		float z = 0;
		
		if (r) {
			z = depthZ * interpolatedTime;
		} else {
			z = depthZ * (1 - interpolatedTime);
		}
		
		Log.i("ub", "" + r + ", z: " + z);

		camera.save();
		camera.translate(0, 0, z);
		// The angle is linear in interpolated time: in the second half, t=0.5 gives 90 + 90*0.5 =
		// 135 degrees.
		final float degrees = fromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();

		if (!switched) {
			if (degrees >= 90) {
				camera.rotateY(180);
				switched = true;
			}
		}

		// Moving the centre to the origin before the camera transform and back after it makes the
		// turn pivot on the container's centre.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}

	/**
	 * Must be called before the animation starts, because only this listener chains the second
	 * half.
	 */
	public void applyRotation() {
		setDuration(200);
		setFillAfter(true);
		setInterpolator(new DecelerateInterpolator());
		setAnimationListener(new DisplayNextView());
	}

	private final class DisplayNextView implements Animation.AnimationListener {
		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			container.post(new SwapViews());
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}

	private final class SwapViews implements Runnable {
		public void run() {
			view1.setVisibility(View.GONE);
			view2.setVisibility(View.VISIBLE);
			view2.requestFocus();

			FlashCardAnimation rotation = new FlashCardAnimation(90, 180, container, view1, view2, null, null, null, null);

			rotation.setDuration(200);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());

			container.startAnimation(rotation);
		}
	}
}
