package com.obranix.dice;

import android.content.Context;
import android.content.res.Resources;
import android.media.SoundPool;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * State the screens share: the chosen mode and scene, the sounds, and the die model read from an
 * OBJ file in assets.
 */
public class LoadUtil {
	public static final int MENU_MODE_CLASSIC = 0;
	public static final int MENU_MODE_SCENE = 1;
	public static final int MENU_MODE_CHALLENGE = 2;
	public static int menuMode = MENU_MODE_CLASSIC;

	public static final int SCENE_MODE_1 = 1;	//真心话大冒险
	public static final int SCENE_MODE_2 = 2;	//聚餐喝酒
	public static final int SCENE_MODE_3 = 3;	//居家生活
	public static final int SCENE_MODE_4 = 4;	//解决分歧
	public static int sceneMode = SCENE_MODE_1;

	public static SoundPool sp;
	public static HashMap<Integer, Integer> hm;	//音效编号 -> SoundPool id

	/** The die's triangles: x, y, z per vertex, and s, t per vertex. */
	static float[] diceVertices;
	static float[] diceTexCoords;

	/**
	 * Reads the OBJ file once: v, vt and f lines, each face fanned into triangles. The t
	 * coordinate is flipped, as OBJ counts it from the bottom of the image and GL from the top.
	 */
	public static synchronized void preLoadDiceObjData(String fname, Resources r) {
		if (diceVertices != null) {
			return;
		}
		ArrayList<Float> v = new ArrayList<Float>(), vt = new ArrayList<Float>();
		ArrayList<Float> vertices = new ArrayList<Float>(), texCoords = new ArrayList<Float>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(r.getAssets().open(fname)))) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] p = line.trim().split("\\s+");
				if (p[0].equals("v")) {
					for (int i = 1; i <= 3; i++) {
						v.add(Float.parseFloat(p[i]));
					}
				} else if (p[0].equals("vt")) {
					vt.add(Float.parseFloat(p[1]));
					vt.add(1 - Float.parseFloat(p[2]));
				} else if (p[0].equals("f")) {
					for (int i = 2; i + 1 < p.length; i++) {
						for (String corner : new String[] {p[1], p[i], p[i + 1]}) {
							String[] idx = corner.split("/");
							int a = Integer.parseInt(idx[0]) - 1, b = Integer.parseInt(idx[1]) - 1;
							vertices.add(v.get(3 * a));
							vertices.add(v.get(3 * a + 1));
							vertices.add(v.get(3 * a + 2));
							texCoords.add(vt.get(2 * b));
							texCoords.add(vt.get(2 * b + 1));
						}
					}
				}
			}
		} catch (IOException e) {
			Log.e("LoadUtil", fname + ": " + e);
			return;
		}
		diceTexCoords = toArray(texCoords);
		diceVertices = toArray(vertices);
	}

	private static float[] toArray(ArrayList<Float> list) {
		float[] result = new float[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = list.get(i);
		}
		return result;
	}

	/** A new die built from the model, which is read first if the menu has not preloaded it. */
	public static Dice loadDiceObj(String fname, Resources r, Context context) {
		preLoadDiceObjData(fname, r);
		return new Dice(context, diceVertices, diceTexCoords);
	}
}
