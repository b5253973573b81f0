/*
 * Adds a static ground body to the physics world and draws a matching textured floor under the
 * dice. The constructor works in a fixed order: it registers the ground rigid body, fills the
 * vertex buffers, then compiles the shader and loads the texture. The last step issues GLES20
 * calls, so the object must be built while a GL context is current. drawSelf then reuses the
 * stored handles, buffers and texture each frame, and takes its transform from
 * MatrixState.getFinalMatrix(), so the caller must set up the matrices before drawing.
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

public class Background {
    /**
     * Direct float buffers holding 18 position floats and 12 texture floats, read by
     * glVertexAttribPointer in drawSelf.
     */
    private FloatBuffer mVerticesBuffer;
    private FloatBuffer mVerticesTextureBuffer;
    private Context mContext;
    private int mProgram;
    private int mMVPMatrixHandle;
    private int mPositionHandle;
    private int mTextureCoordinationHandle;
    private int mTextureId;
    private float mModelMatrix[] = new float[16];
    private float mViewMatrix[] = new float[16];
    private float mProjectionMatrix[] = new float[16];
    private float mMVPMatrix[] = new float[16];

    /**
     * The floor quad spans -X..X and -Z..Z, so 24 and 36 give a 48 by 72 rectangle. At a
     * RESTITUTION of 0 the dice do not bounce off the floor.
     */
    public static float X = 24.0f, //千万不要改
                        Z = 36.0f,
                      RESTITUTION = 0; //弹性


    /**
     * The caller supplies both the collision shape and the world. The body's height comes from y,
     * while the drawn quad always lies at y = 0 in model space.
     */
    public Background(Context context, float y, CollisionShape groundShape, DiscreteDynamicsWorld dynamicsWorld) {
        this.mContext = context;

        //系统中加入地面刚体
        Transform groundTransform = new Transform();
        groundTransform.setIdentity();
        groundTransform.origin.set(new Vector3f(0, y, 0));
        Vector3f localInertia = new Vector3f(0, 0, 0);
        DefaultMotionState myMotionState = new DefaultMotionState(groundTransform);
        // A mass of 0 makes Bullet treat the body as static, so it never moves and the zero
        // inertia vector is never used.
        RigidBodyConstructionInfo rbInfo = new RigidBodyConstructionInfo(0, myMotionState, groundShape, localInertia);
        RigidBody body = new RigidBody(rbInfo);
        body.setRestitution(RESTITUTION);
        body.setFriction(100);
        //加入当前世界
        dynamicsWorld.addRigidBody(body);

        // Buffers are filled before the shader is built, and both must exist before drawSelf is
        // first called.
        initData();
        initShader();
    }

    /**
     * Two triangles share the corners (-X,-Z) and (X,Z), giving 6 vertices. That is 18 floats or
     * 72 bytes of positions and 12 floats or 48 bytes of texture coordinates.
     */
    private void initData() {
        //背景框的顶点坐标数据
        float[] VerticesData = {
                //第一个三角形
                -X, 0, -Z,
                X, 0, -Z,
                X, 0, Z,
                //第二个三角形
                -X, 0, -Z,
                X, 0, Z,
                -X, 0, Z
        };
        //纹理顶点坐标数据
        float[] TextureCoordinateData = {
                //第一个三角形
                   0, 0,
                   1, 0,
                   1, 1,
                //第二个三角形
                   0, 0,
                   1, 1,
                   0, 1
        };
        //初始化缓冲器
        mVerticesBuffer = ByteBuffer.allocateDirect(VerticesData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) mVerticesBuffer.put(VerticesData)).position(0);
        // Texture (0,0) maps to corner (-X,-Z) and (1,1) to (X,Z), so one copy of the image is
        // stretched over the whole 48 by 72 floor.
        mVerticesTextureBuffer = ByteBuffer.allocateDirect(TextureCoordinateData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) mVerticesTextureBuffer.put(TextureCoordinateData)).position(0);
    }

    private void initShader() {
        //根据资源ID加载顶点着色器和片元着色器 构造程序句柄
        mProgram = MyGLUtils.buildProgram(mContext, R.raw.dice_bg_vertex, R.raw.dice_bg_fragment);
        //根据资源ID加载纹理ID
        if(LoadUtil.menuMode == LoadUtil.MENU_MODE_CHALLENGE) {
			// The texture is chosen once, when the object is built, so a later change to menuMode
			// does not affect an existing Background.
			mTextureId = MyGLUtils.loadTexture(mContext, R.drawable.tz_bg, new int[2]);
		}
		else {
			mTextureId = MyGLUtils.loadTexture(mContext, R.drawable.main_bj, new int[2]);
		}
        //总变换矩阵引用
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "u_MVPMatrix");
        //纹理引用
        GLES20.glGetUniformLocation(mProgram, "u_Texture");
        //顶点位置引用
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "a_Position");
        //顶点纹理坐标引用
        mTextureCoordinationHandle = GLES20.glGetAttribLocation(mProgram, "a_TexCoordinate");
        //设置纹理环绕方式
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
    }

    /**
     * Each buffer is rewound to position 0 first, because glVertexAttribPointer reads a client
     * buffer from its current position. The strides of 12 and 8 bytes match 3 and 2 floats per
     * vertex, and 6 vertices draw both triangles.
     */
    public void drawSelf() {
        //指定使用某套着色器程序
        GLES20.glUseProgram(mProgram);

        //为画笔指定顶点位置数据
        ((Buffer) mVerticesBuffer).position(0);
        GLES20.glVertexAttribPointer(
                mPositionHandle, 3, GLES20.GL_FLOAT,
                false, 3 * 4, mVerticesBuffer);
        //启用顶点位置数据
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        //为画笔指定纹理坐标数据
        ((Buffer) mVerticesTextureBuffer).position(0);
        GLES20.glVertexAttribPointer(
                mTextureCoordinationHandle, 2, GLES20.GL_FLOAT,
                false, 2 * 4, mVerticesTextureBuffer);
        //启用纹理坐标数据
        GLES20.glEnableVertexAttribArray(mTextureCoordinationHandle);
        //绑定纹理
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        //指定使用哪套变换矩阵
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, MatrixState.getFinalMatrix(), 0);
        //绘制
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    }
}
