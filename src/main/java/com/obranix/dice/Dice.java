/*
 * Holds one die's triangles in direct float buffers, its shader program and texture, and, once
 * init has run, the JBullet rigid body that moves it. Each drawSelf call copies the body's current
 * world transform onto MatrixState's stack between a push and a pop. It then draws the same
 * triangles with either the final or the shadow matrix. The constructor creates GL objects, so it
 * needs a current GL context, and init must run before drawSelf because body stays null until
 * then.
 */
package com.obranix.dice;

import android.content.Context;
import android.opengl.GLES20;

import com.bulletphysics.collision.shapes.CollisionShape;
import com.bulletphysics.dynamics.DiscreteDynamicsWorld;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.RigidBodyConstructionInfo;
import com.bulletphysics.linearmath.DefaultMotionState;
import com.bulletphysics.linearmath.Transform;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.vecmath.Vector3f;

/**
 * One die: a textured cube drawn where its rigid body is, with a translucent shadow cast onto
 * the floor from MatrixState's light.
 */
public class Dice {
    public RigidBody body;
    private FloatBuffer mVerticesBuffer;
    private FloatBuffer mVerticesTextureBuffer;
    private int vCount;
    private int mProgram;
    private int mMVPMatrixHandle;
    private int mShadowHandle;
    private int mPositionHandle;
    private int mTextureCoordinationHandle;
    private int mTextureId;
    /**
     * Scratch objects that every drawSelf call reuses, so drawing a frame allocates nothing.
     */
    private final Transform mTransform = new Transform();
    private final float[] mBodyMatrix = new float[16];

    public Dice(Context context, float[] vertices, float[] texCoords) {
        // Three floats per vertex: a 108-float model gives 36 vertices, which is 12 triangles.
        vCount = vertices.length / 3;
        // Four bytes per float; GL reads client-side attribute arrays only from direct buffers in
        // native byte order.
        mVerticesBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) mVerticesBuffer.put(vertices)).position(0);
        mVerticesTextureBuffer = ByteBuffer.allocateDirect(texCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) mVerticesTextureBuffer.put(texCoords)).position(0);

        mProgram = MyGLUtils.buildProgram(context, R.raw.dice_bg_vertex, R.raw.dice_fragment);
        mTextureId = MyGLUtils.loadTexture(context, R.drawable.dice_texture, new int[2]);
        // Locations are looked up once, by name; GL returns -1 for a name that the linked program
        // does not use.
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "u_MVPMatrix");
        mShadowHandle = GLES20.glGetUniformLocation(mProgram, "u_Shadow");
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "a_Position");
        mTextureCoordinationHandle = GLES20.glGetAttribLocation(mProgram, "a_TexCoordinate");
    }

    /** Makes a dynamic body of the given shape and mass at (x, y, z) and adds it to the world. */
    public void init(CollisionShape shape, DiscreteDynamicsWorld dynamicsWorld, float mass, float x, float y, float z) {
        Transform transform = new Transform();
        transform.setIdentity();
        transform.origin.set(new Vector3f(x, y, z));
        Vector3f localInertia = new Vector3f(0, 0, 0);
        // Fills localInertia from the shape and the mass; with a mass of zero it stays zero and
        // the body is static.
        shape.calculateLocalInertia(mass, localInertia);
        RigidBodyConstructionInfo rbInfo = new RigidBodyConstructionInfo(mass, new DefaultMotionState(transform), shape, localInertia);
        body = new RigidBody(rbInfo);
        dynamicsWorld.addRigidBody(body);
    }

    /** Pass 0 draws the die, pass 1 its shadow flattened onto the floor. */
    public void drawSelf(int pass) {
        // getWorldTransform copies into mTransform, and getOpenGLMatrix writes it in column-major
        // order, the layout that android.opengl.Matrix uses in MatrixState.multiply.
        body.getWorldTransform(mTransform).getOpenGLMatrix(mBodyMatrix);
        MatrixState.pushMatrix();
        MatrixState.multiply(mBodyMatrix);
        GLES20.glUseProgram(mProgram);
        // Only pass 0 uses the final matrix; any other value selects the shadow matrix.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false,
                pass == 0 ? MatrixState.getFinalMatrix() : MatrixState.getShadowMatrix(), 0);
        GLES20.glUniform1i(mShadowHandle, pass);
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, mVerticesBuffer);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(mTextureCoordinationHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, mVerticesTextureBuffer);
        GLES20.glEnableVertexAttribArray(mTextureCoordinationHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vCount);
        // Restores the matrix from before this die, so the next die's transform does not stack on
        // top of this one.
        MatrixState.popMatrix();
    }
}
