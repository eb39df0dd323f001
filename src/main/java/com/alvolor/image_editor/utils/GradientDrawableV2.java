/*
 * A GradientDrawable that keeps its own copy of orientation, colour count, five colours and
 * radius, so that it can be stored as JSON and rebuilt from it. The stored values only take effect
 * when onBackgroundOf applies them to the drawable and sets it as a view's background. from and
 * toJsonObject use the same keys, and a missing "orientation" means radial in both directions.
 */
package com.alvolor.image_editor.utils;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class GradientDrawableV2 extends GradientDrawable {
    public Orientation orientation;
    /**
     * Colours are packed int values; colours not present in the JSON are read as -1.
     */
    public int color1,color2,color3,color4,color5,radius, numberOfColors;

    public GradientDrawableV2(Orientation orientation, int numberOfColors, int color1, int color2, int color3, int color4, int color5,int radius) {
        super();
        this.orientation = orientation;
        this.numberOfColors = numberOfColors;
        this.color1 = color1;
        this.color2 = color2;
        this.color3 = color3;
        this.color4 = color4;
        this.color5 = color5;
        this.radius = radius;
    }

    /**
     * A null orientation selects a radial gradient using radius, and any other value selects a
     * linear gradient along it. numberOfColors 3, 4 or 5 uses that many colours, while any other
     * value, such as 2 or 7, uses only color1 and color2.
     */
    public void onBackgroundOf(View view) {

        if (this.orientation ==null){
            setGradientType(GradientDrawable.RADIAL_GRADIENT);
            setGradientRadius(this.radius);
        } else {
            setGradientType(GradientDrawable.LINEAR_GRADIENT);
            setOrientation(this.orientation);
        }

        int[] tempColorsArr;
        switch (this.numberOfColors) {
            case 3:
                tempColorsArr = new int[]{
                        this.color1, this.color2, this.color3};
                break;
            case 4:
                tempColorsArr = new int[]{
                        this.color1, this.color2, this.color3, this.color4};

                break;
            case 5:

                tempColorsArr = new int[]{
                        this.color1, this.color2, this.color3, this.color4, this.color5};

                break;

            default:

                tempColorsArr = new int[]{
                        this.color1, this.color2};

                break;
        }

        setColors(tempColorsArr);

        view.setBackground(this);
    }







    /**
     * A missing color1, color2 or radius throws JSONException. An orientation string that is not
     * an Orientation constant name makes valueOf throw IllegalArgumentException.
     */
    public static GradientDrawableV2 from(JSONObject objFromDB) throws JSONException {

        Orientation orientation=null;

        if (!TextUtils.isEmpty(objFromDB.optString("orientation",""))){
            //orientation exists this is linear
            //else its radial
            orientation=Orientation.valueOf(objFromDB.optString("orientation",""));
        }


      return   new GradientDrawableV2(orientation,
                //if numberOfColors not present then 2
              objFromDB.optInt("numberOfColors",2),
                objFromDB.getInt("color1"),
                objFromDB.getInt("color2"),
                //in case color3 not exists then assign it -1
                objFromDB.optInt("color3",-1),
                //in case color4 not exists then assign it -1
                objFromDB.optInt("color4",-1),
                //in case color5 not exists then assign it -1
                objFromDB.optInt("color5",-1),
                objFromDB.getInt("radius"));
    }

    /**
     * All five colours are always written; orientation is left out for a radial gradient, so that
     * from reads it back as null.
     */
    public JSONObject toJsonObject() throws       JSONException {
        JSONObject objFromDB=new JSONObject();
        objFromDB.put("numberOfColors",numberOfColors);
        objFromDB.put("color1",color1);
        objFromDB.put("color2",color2);
        objFromDB.put("color3",color3);
        objFromDB.put("color4",color4);
        objFromDB.put("color5",color5);
        objFromDB.put("radius",radius);
        //only putting orientation if its linear
        //else its radial gradient
        if (this.orientation!=null)
            objFromDB.put("orientation",this.orientation.toString());
        return objFromDB;
    }

    @Override
    public String toString() {
        //on error fall back to a short description
        String str= "";
        try {
            str= toJsonObject().toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
            str=this.orientation+" | "+this.numberOfColors;
        }
        return str;
    }
}
