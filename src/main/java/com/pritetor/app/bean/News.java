package com.pritetor.app.bean;

/**
 * 新闻（只作类型使用）
 */
public class News {
}
