/*
 * Evaluates predicate rules such as `custom.plan == "pro" && !(app_user_id == null)` against a map
 * of variables. A rule is tokenized, parsed into nested closures, and then run, so `&&` and `||`
 * skip their right side when the left side decides. The language has string, number, boolean and
 * null literals, dotted variable paths, parentheses, the six comparisons, `!`, `&&` and `||`.
 */
package com.revenuecat.purchases.rules

/** A parsed part of a rule, run to get its value. */
private typealias Expression = () -> Any?

/**
 * Predicate rules evaluator.
 */
internal object RulesEngine {

    private val TOKEN = Regex(
        """\s*("(?:[^"\\]|\\.)*"|-?\d+(?:\.\d+)?|[A-Za-z_]\w*(?:\.[A-Za-z_]\w*)*|==|!=|<=|>=|&&|\|\||[<>!()])\s*""",
    )
    private val ESCAPE = Regex("""\\(.)""")
    private val COMPARISONS = setOf("==", "!=", "<", "<=", ">", ">=")

    /**
     * The boolean value of [rule], reading each variable path from [variables] by its whole
     * dotted name. Fails with [EvaluationException.UnresolvedVariable] for a path that
     * [variables] does not hold, and with [EvaluationException.InvalidRule] for any other fault.
     */
    fun evaluate(rule: String, variables: Map<String, Any?>): Result<Boolean> = try {
        val value = Parser(tokenize(rule), variables).parse()()
        if (value is Boolean) {
            Result.success(value)
        } else {
            Result.failure(EvaluationException.InvalidRule("'$rule' does not give a boolean."))
        }
    } catch (e: EvaluationException) {
        Result.failure(e)
    }

    private fun tokenize(rule: String): List<String> {
        val tokens = mutableListOf<String>()
        var position = 0
        while (position < rule.length) {
            val match = TOKEN.matchAt(rule, position)
                ?: throw EvaluationException.InvalidRule("Unexpected character at $position in '$rule'.")
            tokens += match.groupValues[1]
            position = match.range.last + 1
        }
        return tokens
    }

    /**
     * Why a rule could not be evaluated.
     */
    sealed class EvaluationException(message: String) : Exception(message) {
        /** The rule reads [path], which the variables do not hold. */
        class UnresolvedVariable(val path: String) : EvaluationException("Unknown variable '$path'.")

        /** The rule does not parse, orders values that can't be ordered, or isn't boolean. */
        class InvalidRule(message: String) : EvaluationException(message)
    }

    /**
     * Recursive descent over the tokens, from the loosest operator to the tightest:
     * `||`, `&&`, one comparison, `!`, then a literal, a path or a parenthesized rule.
     */
    private class Parser(
        private val tokens: List<String>,
        private val variables: Map<String, Any?>,
    ) {
        private var next = 0

        fun parse(): Expression {
            val expression = parseOr()
            if (next < tokens.size) fail("Unexpected '${tokens[next]}'.")
            return expression
        }

        private fun take(token: String): Boolean = (tokens.getOrNull(next) == token).also { if (it) next++ }

        private fun parseOr(): Expression {
            var left = parseAnd()
            while (take("||")) {
                val first = left
                val second = parseAnd()
                left = { bool(first(), "||") || bool(second(), "||") }
            }
            return left
        }

        private fun parseAnd(): Expression {
            var left = parseComparison()
            while (take("&&")) {
                val first = left
                val second = parseComparison()
                left = { bool(first(), "&&") && bool(second(), "&&") }
            }
            return left
        }

        private fun parseComparison(): Expression {
            val left = parseNot()
            val operator = tokens.getOrNull(next)?.takeIf { it in COMPARISONS } ?: return left
            next++
            val right = parseNot()
            return { compare(operator, left(), right()) }
        }

        private fun parseNot(): Expression {
            if (!take("!")) return parsePrimary()
            val operand = parseNot()
            return { !bool(operand(), "!") }
        }

        private fun parsePrimary(): Expression {
            val token = tokens.getOrNull(next++) ?: fail("Unexpected end of rule.")
            return when {
                token == "(" -> parseOr().also { if (!take(")")) fail("Missing ')'.") }
                token.startsWith('"') -> constant(token.substring(1, token.length - 1).replace(ESCAPE, "$1"))
                token == "true" -> constant(true)
                token == "false" -> constant(false)
                token == "null" -> constant(null)
                token[0] == '-' || token[0].isDigit() -> constant(token.toDouble())
                token[0] == '_' || token[0].isLetter() -> { { resolve(token) } }
                else -> fail("Unexpected '$token'.")
            }
        }

        private fun constant(value: Any?): Expression = { value }

        private fun resolve(path: String): Any? {
            if (!variables.containsKey(path)) throw EvaluationException.UnresolvedVariable(path)
            return variables[path]
        }

        private fun bool(value: Any?, operator: String): Boolean =
            value as? Boolean ?: fail("'$operator' needs booleans, not $value.")

        private fun compare(operator: String, left: Any?, right: Any?): Boolean {
            if (operator == "==") return same(left, right)
            if (operator == "!=") return !same(left, right)
            val order = when {
                left is Number && right is Number -> left.toDouble().compareTo(right.toDouble())
                left is String && right is String -> left.compareTo(right)
                else -> fail("$left and $right can't be ordered.")
            }
            return when (operator) {
                "<" -> order < 0
                "<=" -> order <= 0
                ">" -> order > 0
                else -> order >= 0
            }
        }

        private fun same(left: Any?, right: Any?): Boolean =
            if (left is Number && right is Number) left.toDouble() == right.toDouble() else left == right

        private fun fail(message: String): Nothing = throw EvaluationException.InvalidRule(message)
    }
}
