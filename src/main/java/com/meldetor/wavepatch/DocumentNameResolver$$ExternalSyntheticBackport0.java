/*
 * Declares an empty final class that has no fields, methods or constructors.
 */
package com.meldetor.wavepatch;

public final class DocumentNameResolver$$ExternalSyntheticBackport0 {
}
