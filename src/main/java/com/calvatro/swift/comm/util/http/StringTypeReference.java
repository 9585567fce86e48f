/*
 * Supplies a fastjson type token that fixes the target type as String.
 */
package com.calvatro.swift.comm.util.http;

import com.alibaba.fastjson.TypeReference;

/**
 * Subclassing records String in the generic superclass, where TypeReference reads it at runtime.
 */
final class StringTypeReference extends TypeReference<String> {
}
