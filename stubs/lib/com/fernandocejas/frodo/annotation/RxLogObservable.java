// Stands in for com.fernandocejas.frodo.annotation.RxLogObservable (Frodo, an RxJava logging
// plugin, not served). It only marks methods; without the Frodo build plugin it does nothing.
package com.fernandocejas.frodo.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method returning an Observable whose events Frodo would log.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface RxLogObservable {
}
