package sg.bigo.opensdk.api.struct;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 被该注解修饰的类或成员，在doc文档中不会显示
 * 编译期
 */
@Retention(RetentionPolicy.CLASS)
public @interface DocIgnore {
}
