/*
 * ipu-basic 的替代实现（该库未在公共仓库发布）：标记不生成文档的类型和方法。
 */
package com.ai.ipu.basic.doc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface NonJavaDoc {
}
