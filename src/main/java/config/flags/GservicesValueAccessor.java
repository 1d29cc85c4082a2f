/*
 * GservicesValue subclass whose valueType selects the type that a() casts the stored default to: 0
 * is Boolean, 1 is Long, 2 is Integer, 3 is Float, and any other value is String.
 */
package config.flags;

import com.google.android.gms.common.config.GservicesValue;
import com.google.android.gms.common.internal.Preconditions;

public final class GservicesValueAccessor extends GservicesValue {
    // Selects the type the default value is read as.
    public final int valueType;

    public GservicesValueAccessor(Object obj, String str, int i) {
        // The superclass receives the string first and the object second, the reverse of this
        // constructor's argument order.
        super(str, obj);
        this.valueType = i;
    }

    @Override // com.google.android.gms.common.config.GservicesValue
    public final Object a() {
        // valueType is not range-checked, so values outside 0 to 3 fall to the String branch.
        switch (this.valueType) {
            case 0: {
                Preconditions.checkNotNull(null);
                Boolean value = (Boolean) this.a;
                throw null;
            }
            case 1: {
                Preconditions.checkNotNull(null);
                Long value = (Long) this.a;
                throw null;
            }
            case 2: {
                Preconditions.checkNotNull(null);
                Integer value = (Integer) this.a;
                throw null;
            }
            case 3: {
                Preconditions.checkNotNull(null);
                Float value = (Float) this.a;
                throw null;
            }
            default: {
                Preconditions.checkNotNull(null);
                String value = (String) this.a;
                throw null;
            }
        }
    }
}
