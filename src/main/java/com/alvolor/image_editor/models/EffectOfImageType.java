/*
 * Lists the photo filter effects the editor offers and links each constant to a FilterPack filter,
 * a display label and a thumbnail drawable. from turns a stored name back into a constant,
 * getFilter builds the matching Filter, and processFilter applies it to a bitmap. Each of the
 * sixteen constants has its own case in getFilter and from. getThumbnailResource gives only five
 * of them a distinct drawable.
 */
package com.alvolor.image_editor.models;

import android.content.Context;
import android.graphics.Bitmap;

import com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.R;
import com.zomato.photofilters.FilterPack;
import com.zomato.photofilters.imageprocessors.Filter;

public enum EffectOfImageType
{
    STAR_LIT,BLUE_MESS,LIME_STUTTER,AWE_STRUCK_VIBE,NIGHT_WHISPER,CLARENDON,OLD_MAN,MARS,RISE,APRIL,
    AMAZON,HAAN,ADELE,CRUZ,METROPOLIS,AUDREY;

    @Override
    public String toString()
    {
        // The constant names are already upper case, so this yields the plain name, for example
        // "OLD_MAN", which is the form from accepts.
        return this.name().toUpperCase();
    }

    public String getFriendlyName()
    {
        // Gives a display label, for example "STAR_LIT" becomes "STAR LIT". That label does not
        // parse back through from, because the space no longer matches the underscore.
        return this.name().toUpperCase().replace("_"," ");
    }

    /**
     * Builds a new Filter on each call, then returns what FilterPack's Filter produces from the
     * bitmap.
     */
    public Bitmap processFilter(Context context,Bitmap actualBitmap)
    {
        return this.getFilter(context).processFilter(actualBitmap);
    }

    public Filter getFilter(Context context)
    {
        // Every constant has a case below, so the default branch is never taken and the result is
        // never null. A new constant needs its own case added here, or processFilter would call a
        // method on null.
        Filter filterToRet = null;
        switch (this)
        {
            case STAR_LIT:
            {
                filterToRet = FilterPack.getStarLitFilter(context);
                break;
            }
            case BLUE_MESS:
            {
                filterToRet = FilterPack.getBlueMessFilter(context);
                break;
            }
            case AWE_STRUCK_VIBE:
            {
                filterToRet = FilterPack.getAweStruckVibeFilter(context);
                break;
            }
            case LIME_STUTTER:
            {
                filterToRet = FilterPack.getLimeStutterFilter(context);
                break;
            }
            case NIGHT_WHISPER:
            {
                filterToRet = FilterPack.getNightWhisperFilter(context);
                break;
            }
            case CLARENDON:
            {
                filterToRet = FilterPack.getClarendon(context);
                break;
            }

            case OLD_MAN:
            {
                filterToRet = FilterPack.getOldManFilter(context);
                break;
            }
            case MARS:
            {
                filterToRet = FilterPack.getMarsFilter(context);
                break;
            }
            case RISE:
            {
                filterToRet = FilterPack.getRiseFilter(context);
                break;
            }
            case APRIL:
            {
                filterToRet = FilterPack.getAprilFilter(context);
                break;
            }
            case AMAZON:
            {
                filterToRet = FilterPack.getAmazonFilter(context);
                break;
            }
            case HAAN:
            {
                filterToRet = FilterPack.getHaanFilter(context);
                break;
            }
            case ADELE:
            {
                filterToRet = FilterPack.getAdeleFilter(context);
                break;
            }
            case CRUZ:
            {
                filterToRet = FilterPack.getCruzFilter(context);
                break;
            }
            case METROPOLIS:
            {
                filterToRet = FilterPack.getMetropolis(context);
                break;
            }
            case AUDREY:
            {
                filterToRet = FilterPack.getAudreyFilter(context);
                break;
            }
            default:
            {
                break;
            }

        }

        return filterToRet;
    }

    public static EffectOfImageType from(String type)
    {
        EffectOfImageType ret = null;
        // Matching ignores case, so "night_whisper" gives NIGHT_WHISPER. Unknown text gives null,
        // and a null argument throws NullPointerException at toUpperCase.
        switch (type.toUpperCase())
        {
            case "STAR_LIT":
            {
                ret = EffectOfImageType.STAR_LIT;
                break;
            }
            case "BLUE_MESS":
            {
                ret = EffectOfImageType.BLUE_MESS;
                break;
            }
            case "AWE_STRUCK_VIBE":
            {
                ret = EffectOfImageType.AWE_STRUCK_VIBE;
                break;
            }
            case "LIME_STUTTER":
            {
                ret = EffectOfImageType.LIME_STUTTER;
                break;
            }
            case "NIGHT_WHISPER":
            {
                ret = EffectOfImageType.NIGHT_WHISPER;
                break;
            }
            case "CLARENDON":
            {
                ret = EffectOfImageType.CLARENDON;
                break;
            }

            case "OLD_MAN":
            {
                ret = EffectOfImageType.OLD_MAN;
                break;
            }
            case "MARS":
            {
                ret = EffectOfImageType.MARS;
                break;
            }
            case "RISE":
            {
                ret = EffectOfImageType.RISE;
                break;
            }
            case "APRIL":
            {
                ret = EffectOfImageType.APRIL;
                break;
            }
            case "AMAZON":
            {
                ret = EffectOfImageType.AMAZON;
                break;
            }
            case "HAAN":
            {
                ret = EffectOfImageType.HAAN;
                break;
            }

            case "ADELE":
            {
                ret = EffectOfImageType.ADELE;
                break;
            }
            case "CRUZ":
            {
                ret = EffectOfImageType.CRUZ;
                break;
            }
            case "METROPOLIS":
            {
                ret = EffectOfImageType.METROPOLIS;
                break;
            }
            case "AUDREY":
            {
                ret = EffectOfImageType.AUDREY;
                break;
            }
            default:
            {
                break;
            }

        }

        return ret;
    }

    public int getThumbnailResource()
    {
        // Only STAR_LIT, BLUE_MESS, AWE_STRUCK_VIBE, LIME_STUTTER and NIGHT_WHISPER get their own
        // shape drawable. The other eleven constants all share the rotate icon from the default
        // branch.
        int ret ;
        switch (this)
        {
            case STAR_LIT:
            {
                ret = R.drawable.ic_shape_of_layer_circle;
                break;
            }
            case BLUE_MESS:
            {
                ret = R.drawable.ic_shape_of_layer_arc;
                break;
            }
            case AWE_STRUCK_VIBE:
            {
                ret = R.drawable.ic_shape_of_layer_diagonal;
                break;
            }
            case LIME_STUTTER:
            {
                ret = R.drawable.ic_shape_of_layer_polygon;
                break;
            }

            case NIGHT_WHISPER:
            {
                ret = R.drawable.ic_shape_of_layer_star;
                break;
            }

            default:
            {
                ret = R.drawable.ic_rotate_black;
                break;
            }

        }

        return ret;
    }


}
