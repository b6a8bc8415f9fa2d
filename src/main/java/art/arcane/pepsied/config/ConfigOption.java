/*
 * Marks record components with a config section, key, alternative keys and numeric limits; runtime
 * retention keeps these values readable by reflection.
 */
package art.arcane.pepsied.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.RECORD_COMPONENT)
public @interface ConfigOption {
    String section() default "general";

    String key() default "";

    String[] aliases() default {};

    /**
     * The NaN defaults for both limits let an unset limit stand apart from any real number.
     */
    double min() default Double.NaN;

    double max() default Double.NaN;
}
