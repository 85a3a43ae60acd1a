/*
 * Carries only the BaseColumns _ID and _COUNT names, shared by Resources and TbResources.
 */
package com.baidu.lifenote.provider;

import android.provider.BaseColumns;

public class ResourcesColumnsBase implements BaseColumns {
}
