/*
 * Declares a class in the models package with no fields or methods of its own.
 */
package com.brarilia.common.backend.models

class PayLoadFb {
}
