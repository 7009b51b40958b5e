/*
 * Lays typed digits into the pattern held in dateMask, inserting the separator automatically and
 * stopping input at the mask's length.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import android.text.InputFilter;
import android.text.Spanned;

public class CvvInputFilter implements InputFilter
{
    public static String dateMask = "##/##";

    // Формирует вставляемый текст по маске dateMask: дописывает разделители маски и пропускает только цифры.
    @Override
    public CharSequence filter(
            CharSequence source, int start, int end, Spanned dest,
            int dstart, int dend)
    {
        char[] mask = dateMask.toCharArray();
        String input = dest.toString();

        // Only dest's length is used, so typing is assumed to happen at the end; once the text is
        // full, insertions become nothing, while deletions (empty source) still go through.
        if(input.length() >= mask.length)
            return "";
        if(source.length() == 0 && dend - dstart != 0)
            return "";

        // Example: with dest "12" and source "3", the mask becomes 1,2,/,#,#, so "/3" is returned,
        // giving "12/3"; with dest "1", typing "2" returns "2/".
        int iMask = 0;
        for(int i = 0; i < input.length(); ++i)
            mask[iMask++] = input.charAt(i);

        String result = "";
        for(; iMask < mask.length; ++iMask)
        {
            if(mask[iMask] == '#')
                break;
            result += mask[iMask];
        }
        for(int i = start; i < end; ++i)
        {
            for(; iMask < mask.length; ++iMask)
            {
                if(mask[iMask] == '#')
                    break;
                result += mask[iMask];
            }
            if(source.charAt(i) >= '0' && source.charAt(i) <= '9')
                result += source.charAt(i);
            // Advances even for a rejected non-digit, so a letter still uses up a mask slot.
            iMask++;
        }
        for(; iMask < mask.length; ++iMask)
        {
            if(mask[iMask] == '#')
                break;
            result += mask[iMask];
        }

        return result;
    }
}
