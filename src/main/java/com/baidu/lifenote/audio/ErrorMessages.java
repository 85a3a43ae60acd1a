package com.baidu.lifenote.audio;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import com.baidu.lifenote.R;

/**
 * Maps error codes to strings from the note_voice_error_msgs array.
 */
public class ErrorMessages
{
	private static SparseArray<String> messageCache = null;
	public static String getMessage(Context context, int errorCode)
	{
		// Filled once, on the first call with usable resources; later calls ignore context.
		// Unknown codes return null.
		if(messageCache != null)
		{
			return messageCache.get(errorCode);
		}
		
		SparseArray<String> cache = new SparseArray<String>();
		
		Resources res = context.getResources();
		// Returns without caching, so the next call tries again.
		if (res == null) return null;
		
		// The array must hold at least ten items; several codes share one message.
		String[] messages = res.getStringArray(R.array.note_voice_error_msgs);
		
		cache.put(196609, messages[0]);
		cache.put(131073, messages[1]);
		cache.put(262145, messages[5]);
		cache.put(65537, messages[1]);
		cache.put(196610, messages[2]);
		cache.put(131074, messages[2]);
		cache.put(262146, messages[2]);
		cache.put(65538, messages[2]);
		cache.put(196611, messages[4]);
		cache.put(131075, messages[4]);
		cache.put(262147, messages[4]);
		cache.put(65539, messages[4]);
		cache.put(196612, messages[3]);
		cache.put(131076, messages[3]);
		cache.put(262148, messages[3]);
		cache.put(65540, messages[3]);
		cache.put(196613, messages[6]);
		cache.put(131077, messages[6]);
		cache.put(262149, messages[6]);
		cache.put(65541, messages[6]);
		cache.put(196614, messages[5]);
		cache.put(131078, messages[5]);
		cache.put(262150, messages[5]);
		cache.put(65542, messages[5]);
		cache.put(196615, messages[7]);
		cache.put(131079, messages[7]);
		cache.put(262151, messages[7]);
		cache.put(65543, messages[7]);
		cache.put(196616, messages[8]);
		cache.put(131080, messages[8]);
		cache.put(262152, messages[8]);
		cache.put(65544, messages[8]);
		cache.put(196617, messages[9]);
		cache.put(131081, messages[9]);
		cache.put(262153, messages[9]);
		cache.put(65545, messages[9]);
		messageCache = cache;
		return messageCache.get(errorCode);
	}
}
