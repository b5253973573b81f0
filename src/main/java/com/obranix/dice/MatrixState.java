package com.obranix.dice;

import android.opengl.Matrix;

/**
 * The model matrix stack, camera, projection and light that the floor and the dice are drawn
 * with. Only the GL thread uses it.
 */
public class MatrixState {
    private static float[] mProjMatrix = new float[16];
    private static float[] mVMatrix = new float[16];
    private static float[] currMatrix;
    private static float[][] mStack = new float[10][16];
    private static int stackTop = -1;
    private static float lx, ly, lz;
    // Scratch matrices, so that drawing a frame allocates nothing.
    private static float[] mTemp = new float[16];
    private static float[] mViewModel = new float[16];
    private static float[] mMVPMatrix = new float[16];

    public static void setInitStack() {
        currMatrix = new float[16];
        Matrix.setIdentityM(currMatrix, 0);
    }

    public static void pushMatrix() {
        stackTop++;
        System.arraycopy(currMatrix, 0, mStack[stackTop], 0, 16);
    }

    public static void popMatrix() {
        System.arraycopy(mStack[stackTop], 0, currMatrix, 0, 16);
        stackTop--;
    }

    public static void scale(float x, float y, float z) {
        Matrix.scaleM(currMatrix, 0, x, y, z);
    }

    /** Applies a model transform, such as a rigid body's OpenGL matrix. */
    public static void multiply(float[] m) {
        Matrix.multiplyMM(mTemp, 0, currMatrix, 0, m, 0);
        System.arraycopy(mTemp, 0, currMatrix, 0, 16);
    }

    public static void setCamera(float cx, float cy, float cz, float tx, float ty, float tz,
                                 float upx, float upy, float upz) {
        Matrix.setLookAtM(mVMatrix, 0, cx, cy, cz, tx, ty, tz, upx, upy, upz);
    }

    public static void setProjectFrustum(float left, float right, float bottom, float top, float near, float far) {
        Matrix.frustumM(mProjMatrix, 0, left, right, bottom, top, near, far);
    }

    public static void setLightLocation(float x, float y, float z) {
        lx = x;
        ly = y;
        lz = z;
    }

    public static float[] getFinalMatrix() {
        return project(currMatrix);
    }

    /**
     * The current matrix followed by a flattening along the rays from the light onto the floor,
     * 0.05 above y = 0 so that the floor does not hide the shadow.
     */
    public static float[] getShadowMatrix() {
        float[] shadow = {ly, 0, 0, 0, -lx, -0.05f, -lz, -1, 0, 0, ly, 0, 0, 0.05f * ly, 0, ly};
        Matrix.multiplyMM(mTemp, 0, shadow, 0, currMatrix, 0);
        return project(mTemp);
    }

    /** Projection * view * m, in an array that the next call overwrites. */
    private static float[] project(float[] m) {
        Matrix.multiplyMM(mViewModel, 0, mVMatrix, 0, m, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mViewModel, 0);
        return mMVPMatrix;
    }
}
