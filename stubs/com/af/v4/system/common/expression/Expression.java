/*
 * Each call parses the text anew and evaluates it with the params map as root object.
 */
package com.af.v4.system.common.expression;

import java.util.Map;

import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * 替身（stand-in）：原表达式引擎在这里无法获得。
 * 本类用Spring表达式语言（SpEL）求值文本中的每个{...}，参数表的键即变量名，
 * 如 {name}、{sql.getDbTypeName()}、{sql.resolveSQL(new org.json.JSONObject('{"postgresql": "select 1"}'))}。
 */
public class Expression {

    private static final ExpressionParser PARSER = new SpelExpressionParser();

    private static final TemplateParserContext TEMPLATE = new TemplateParserContext("{", "}");

    public static Object run(String text, Map<String, Object> params) {
        StandardEvaluationContext context = new StandardEvaluationContext(params);
        context.addPropertyAccessor(new MapAccessor());
        return PARSER.parseExpression(text, TEMPLATE).getValue(context);
    }
}
