/*
 * Turns emoticon codes such as "(微笑)" inside a string into inline images, returning a
 * SpannableString with an ImageSpan over each recognized code. mEmoticonTxt holds 80 codes, forty
 * Chinese followed by forty Korean, while each row of mEmoticonResourceId holds forty drawables,
 * so code i and code i+40 share one image. emoticonImageSpanning finds each '(' and tests it
 * against the codes in table order.
 */
package com.oblaza.phoenixdartHK.talk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import com.oblaza.phoenixdartHK.R;

public class Emoticon {

    /**
     * Mode values for emoticonImageSpanning: only EMOTICON_CHATTING_DISPLAY_MODE takes the
     * drawable path, and any other value takes the bitmap path.
     */
    public final static int EMOTICON_LISTVIEW_DISPLAY_MODE = 1;
    public final static int EMOTICON_CHATTING_DISPLAY_MODE = EMOTICON_LISTVIEW_DISPLAY_MODE + 1;

    /**
     * Number of codes the scanner tests; it must not exceed the length of mEmoticonTxt, or the
     * loop indexes past the array.
     */
    private final static int EMOTICONS_NUMBER = 80;

    public final static String[] mEmoticonTxt = {"(太開心)", "(微笑)", "(可愛)", "(厭惡)", "(調皮)", "(愛心)", "(親親)", "(我愛你)", "(震驚)",                    
                                                 "(晚安！)", "(大笑)", "(嘻嘻)", "(哈哈)", "(吐舌)", "(不爽)", "(做鬼臉)", "(太難過了)", "(什麼？)",                
                                                 "(不高興)", "(冷顫)", "(掙扎)", "(困惑)", "(疑問)", "(不滿)", "(哭)", "(大哭)", "(笑呵呵)",                    
                                                 "(不可能！)", "(驚呆了)", "(認真的)", "(怒)", "(困)", "(生病)", "(打噴嚏)", "(不同意)", "(惡魔)",             
                                                 "(尷尬)", "(你好！)", "(焦慮)", "(加油)","(방긋)", "(미소)", "(웃음)", "(귀엽)", "(윙크)",
                                                 "(행복)", "(사랑의 뽀뽀)", "(키스)", "(당황)", "(편안)", "(씨익)", "(헤헤)", "(하하)",
                                                 "(메롱)", "(지루함)", "(히죽)", "(민망)", "(생각)", "(실망)", "(으으)", "(식은땀)", "(곤란)",
                                                 "(엥?)", "(피곤)", "(훌쩍)", "(엉엉)", "(너무웃겨)", "(놀람)", "(무서워)", "(흠)", "(버럭)",
                                                 "(졸려)", "(콜록콜록)", "(흥!)", "(냠냠)", "(악마)", "(부끄)", "(안녕)", "(미안)", "(파이팅)"};

    /**
     * Two rows of forty drawable ids in the same order as the first forty codes; both branches of
     * the scanner index row EMOTICON_LISTVIEW_DISPLAY_MODE - 1, which is 0.
     */
    private final static int[][] mEmoticonResourceId = {
        {
            R.drawable.emoticon_01, //(太開心)
            R.drawable.emoticon_02, //(微笑)
            R.drawable.emoticon_03, //(可愛)
            R.drawable.emoticon_04, //(厭惡)
            R.drawable.emoticon_05, //(調皮)
            R.drawable.emoticon_06, //(愛心)
            R.drawable.emoticon_07, //(親親)
            R.drawable.emoticon_08, //(我愛你)
            R.drawable.emoticon_09, //(震驚)
            R.drawable.emoticon_10, //(晚安!)
            R.drawable.emoticon_11, //(大笑)
            R.drawable.emoticon_12, //(嘻嘻)
            R.drawable.emoticon_13, //(哈哈)
            R.drawable.emoticon_14, //(吐舌)
            R.drawable.emoticon_15, //(不爽)
            R.drawable.emoticon_16, //(做鬼臉)
            R.drawable.emoticon_17, //(太難過了)
            R.drawable.emoticon_18, //(什麼?)
            R.drawable.emoticon_19, //(不高興)
            R.drawable.emoticon_20, //(冷顫)
            R.drawable.emoticon_21, //(掙扎)
            R.drawable.emoticon_22, //(困惑)
            R.drawable.emoticon_23, //(疑問)
            R.drawable.emoticon_24, //(不滿)
            R.drawable.emoticon_25, //(哭)
            R.drawable.emoticon_26, //(大哭)
            R.drawable.emoticon_27, //(笑呵呵)
            R.drawable.emoticon_28, //(不可能!)
            R.drawable.emoticon_29, //(驚呆了)
            R.drawable.emoticon_30, //(認真的)
            R.drawable.emoticon_31, //(怒)
            R.drawable.emoticon_32, //(困)
            R.drawable.emoticon_33, //(生病)
            R.drawable.emoticon_34, //(打噴嚏)
            R.drawable.emoticon_35, //(不同意)
            R.drawable.emoticon_36, //(惡魔)
            R.drawable.emoticon_37, //(尷尬)
            R.drawable.emoticon_38, //(你好!)
            R.drawable.emoticon_39, //(焦慮)
            R.drawable.emoticon_40, //(加油)
        },
        {
            R.drawable.emoticon_01x, //(太開心)
            R.drawable.emoticon_02x, //(微笑)
            R.drawable.emoticon_03x, //(可愛)
            R.drawable.emoticon_04x, //(厭惡)
            R.drawable.emoticon_05x, //(調皮)
            R.drawable.emoticon_06x, //(愛心)
            R.drawable.emoticon_07x, //(親親)
            R.drawable.emoticon_08x, //(我愛你)
            R.drawable.emoticon_09x, //(震驚)
            R.drawable.emoticon_10x, //(晚安!)
            R.drawable.emoticon_11x, //(大笑)
            R.drawable.emoticon_12x, //(嘻嘻)
            R.drawable.emoticon_13x, //(哈哈)
            R.drawable.emoticon_14x, //(吐舌)
            R.drawable.emoticon_15x, //(不爽)
            R.drawable.emoticon_16x, //(做鬼臉)
            R.drawable.emoticon_17x, //(太難過了)
            R.drawable.emoticon_18x, //(什麼?)
            R.drawable.emoticon_19x, //(不高興)
            R.drawable.emoticon_20x, //(冷顫)
            R.drawable.emoticon_21x, //(掙扎)
            R.drawable.emoticon_22x, //(困惑)
            R.drawable.emoticon_23x, //(疑問)
            R.drawable.emoticon_24x, //(不滿)
            R.drawable.emoticon_25x, //(哭)
            R.drawable.emoticon_26x, //(大哭)
            R.drawable.emoticon_27x, //(笑呵呵)
            R.drawable.emoticon_28x, //(不可能!)
            R.drawable.emoticon_29x, //(驚呆了)
            R.drawable.emoticon_30x, //(認真的)
            R.drawable.emoticon_31x, //(怒)
            R.drawable.emoticon_32x, //(困)
            R.drawable.emoticon_33x, //(生病)
            R.drawable.emoticon_34x, //(打噴嚏)
            R.drawable.emoticon_35x, //(不同意)
            R.drawable.emoticon_36x, //(惡魔)
            R.drawable.emoticon_37x, //(尷尬)
            R.drawable.emoticon_38x, //(你好!)
            R.drawable.emoticon_39x, //(焦慮)
            R.drawable.emoticon_40x, //(加油)
        }
    };

    /**
     * At each '(' the first code in table order that starts there wins. Example: "Hi(微笑)!" finds
     * '(' at 2, matches code 1 of length 4, spans 2 to 6 and resumes at 6, where indexOf finds no
     * further '(' and the loop ends. The text itself is not changed, only spanned.
     */
    public static SpannableString emoticonImageSpanning(Context context, String text, int mode) {
        SpannableString ss = new SpannableString(text);
        int index = 0;

        for (;;) {
            index = text.indexOf('(', index);
            if (index <= -1) {
                break;
            }

            boolean isOkFindText = false;
            for (int i = 0; i < EMOTICONS_NUMBER; ++i) {
                if (!text.startsWith(mEmoticonTxt[i], index)) {
                    continue;
                }
                isOkFindText = true;

                if (mode == EMOTICON_CHATTING_DISPLAY_MODE) {
                    // Korean codes (i >= 40) fold onto the drawable of their Chinese counterpart:
                    // "(미소)" is i = 41 and uses index 1, the image for "(微笑)". The drawable is
                    // sized to its intrinsic width and height and aligned to the bottom of the
                    // line.
                    Drawable d = context.getResources().getDrawable(mEmoticonResourceId[EMOTICON_LISTVIEW_DISPLAY_MODE - 1][(i < (EMOTICONS_NUMBER / 2)) ? i : (i - (EMOTICONS_NUMBER / 2))]);
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BOTTOM);
                    ss.setSpan(span, index, index + mEmoticonTxt[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // This path needs the resource to be a BitmapDrawable, or the cast throws; the
                    // span wraps its bitmap.
                    Bitmap bm = ((BitmapDrawable) context.getResources().getDrawable(mEmoticonResourceId[EMOTICON_LISTVIEW_DISPLAY_MODE - 1][(i < (EMOTICONS_NUMBER / 2)) ? i : (i - (EMOTICONS_NUMBER / 2))])).getBitmap(); 
                    ss.setSpan(new ImageSpan(bm), index, index + mEmoticonTxt[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Jumps past the matched code so its characters are not scanned again; break ends
                // the code search for this '('.
                index += mEmoticonTxt[i].length();
                break;
            }

            // No code matched, so step one character past this '(' and look for the next one.
            if (isOkFindText == false) {
                ++index;
            }
        }
        return ss;
    }
}
