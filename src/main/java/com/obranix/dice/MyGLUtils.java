package com.obranix.dice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.Scanner;

/** Builds shader programs and textures from the app's resources. */
public class MyGLUtils {

    /** Compiles the two shaders read from res/raw and links them into a program. */
    public static int buildProgram(Context context, int vertexId, int fragmentId) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(context, GLES20.GL_VERTEX_SHADER, vertexId));
        GLES20.glAttachShader(program, loadShader(context, GLES20.GL_FRAGMENT_SHADER, fragmentId));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int loadShader(Context context, int type, int rawId) {
        String source;
        try (Scanner scanner = new Scanner(context.getResources().openRawResource(rawId), "UTF-8")) {
            source = scanner.useDelimiter("\\A").next();
        }
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /** Uploads the drawable as a texture, which stays bound, and puts its width and height in size. */
    public static int loadTexture(Context context, int drawableId, int[] size) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
        size[0] = bitmap.getWidth();
        size[1] = bitmap.getHeight();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
        return textures[0];
    }
}
