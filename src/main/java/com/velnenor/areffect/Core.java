/*
 * Package-private interface that adds no members to ArEffectBase.
 */
package com.velnenor.areffect;

interface Core extends ArEffectBase {
}
