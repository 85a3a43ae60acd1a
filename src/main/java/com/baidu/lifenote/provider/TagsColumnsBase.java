/*
 * Carries only the BaseColumns _ID and _COUNT names, shared by Tags and TbTags.
 */
package com.baidu.lifenote.provider;

import android.provider.BaseColumns;

public class TagsColumnsBase implements BaseColumns {
}
