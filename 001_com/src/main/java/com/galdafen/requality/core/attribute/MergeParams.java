package com.galdafen.requality.core.attribute;

/**
 * Sets how locally defined attributes combine with ones coming from the global policy.
 */
public enum MergeParams
{
    NOTLOCAL,   //берёт аттрибуты, отличные от локальных.
    //Аттрибуты, определённые локально подавляют аттрибуты, определённые глобальной политикой
    ALL, //берёт все аттрибуты, локальные аттрибуты переопределяют глобальные
    ALLHP //берёт все аттрибуты, но «глобальная» политика превалирует
}
