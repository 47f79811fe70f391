/*
 * Captions of a bill's fields and entries, for the messages of the validators.
 */
package kd.mmc.fmm.common.util;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;

public final class CaptionUtils {

    private CaptionUtils() {
    }

    /** The caption of the field or entry with this key, or the key itself where the metadata has none. */
    public static String getFieldCaption(DynamicObjectType entityType, String key) {
        String caption = entityType.getCaption(key);
        return StringUtils.isBlank(caption) ? key : caption;
    }
}
