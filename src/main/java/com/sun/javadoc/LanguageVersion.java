/*
 * Enum with two Java language levels, JAVA_1_1 and JAVA_1_5, and no other members.
 */
package com.sun.javadoc;

public enum LanguageVersion {
	JAVA_1_1,
	JAVA_1_5;
}
