package sg.bigo.opensdk.api.struct;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 标记一个类为数据类
 */
@Retention(RetentionPolicy.CLASS)
public @interface DataClass {
}
