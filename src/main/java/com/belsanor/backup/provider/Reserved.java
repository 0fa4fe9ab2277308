/*
 * Declares an empty final class with no fields or methods.
 */
package com.belsanor.backup.provider;

public final class Reserved {
}
