package com.evvania.katalon.migration.service;

import com.evvania.katalon.migration.model.AppiumConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.groovy.GroovyParser;
import org.openrewrite.groovy.tree.G;
import org.openrewrite.java.AddImport;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JRightPadded;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.marker.Markers;

/**
 * Static helpers over OpenRewrite's Groovy and Java trees, shared by the AST recipes.
 */
public class AstRecipeHelper {

	/**
	 * The simple name of the receiver when it is a plain identifier, e.g. "driver" in
	 * driver.activateApp(x); null for any other receiver.
	 */
	public static String getVariableName(J.MethodInvocation m) {
		return m.getSelect() instanceof J.Identifier identifier ? identifier.getSimpleName() : null;
	}

	/**
	 * True when the receiver's type, generics left out, is one of the Appium driver classes.
	 */
	public static boolean isMethodSelectAppiumDriver(J.MethodInvocation m) {
		if (m.getSelect() == null) {
			return false;
		}
		JavaType.FullyQualified type = TypeUtils.asFullyQualified(m.getSelect().getType());
		if (type == null) {
			return false;
		}
		String className = type.getClassName();
		// getClassName can be "Outer.Inner" for a nested type, so only the part after the last dot
		// is compared.
		return AppiumConstants.APPIUM_DRIVER_CLASS_SIMPLE_NAMES
				.contains(className.substring(className.lastIndexOf('.') + 1));
	}

	/**
	 * Adds an import for each name in toAdd that the unit does not import yet and drops the
	 * imports named in toRemove; other imports keep their order.
	 */
	public static G.CompilationUnit updateImports(G.CompilationUnit cu, Set<String> toAdd, Set<String> toRemove) {
		List<JRightPadded<J.Import>> imports = new ArrayList<>();
		Space freedPrefix = null;
		// Removed imports are dropped. Kept ones keep their order and padding.
		for (JRightPadded<J.Import> paddedImport : cu.getPadding().getImports()) {
			if (toRemove.contains(paddedImport.getElement().getTypeName())) {
				// the first import's prefix holds what comes before the imports
				if (imports.isEmpty() && freedPrefix == null) {
					freedPrefix = paddedImport.getElement().getPrefix();
				}
				continue;
			}
			// The first kept import after removed ones takes the first removed import's prefix, so
			// the text before the import block stays as it was.
			if (imports.isEmpty() && freedPrefix != null) {
				paddedImport = paddedImport.withElement(paddedImport.getElement().withPrefix(freedPrefix));
			}
			imports.add(paddedImport);
		}
		// When nothing was removed, the same instance is kept.
		G.CompilationUnit updated = imports.size() == cu.getImports().size() ? cu
				: cu.getPadding().withImports(imports);
		// The TreeSet sorts the names, so imports are added in the same order on every run
		// whatever the set's order.
		for (String fullyQualifiedName : new TreeSet<>(toAdd)) {
			updated = (G.CompilationUnit) new AddImport<Integer>(fullyQualifiedName, null, false).visitNonNull(updated,
					0);
		}
		return updated;
	}

	/**
	 * From "UnexpectedAlertBehaviour.ACCEPT" the field access that prints exactly that.
	 */
	public static Expression createEnumFieldAccess(String constant) {
		return TypeTree.build(constant);
	}

	public static Expression createStringLiteral(String value) {
		// The source text is the value wrapped in double quotes, e.g. Android prints as "Android".
		return new J.Literal(Tree.randomId(), Space.EMPTY, Markers.EMPTY, value, "\"" + value + "\"", null,
				JavaType.Primitive.String);
	}

	/**
	 * Parses Groovy code into statements that replace one statement: the first takes the given
	 * prefix, each following one starts on its own line with the same indentation.
	 */
	public static List<Statement> buildStatementsFromGroovyCode(String code, Space prefix) {
		SourceFile parsed = GroovyParser.builder().build().parse(new InMemoryExecutionContext(), code).findFirst()
				.orElse(null);
		// A tree carrying a parse exception marker is rejected as well as a non-Groovy result.
		if (!(parsed instanceof G.CompilationUnit) || GroovyErrorAnalyzer.extractErrorInfo(parsed) != null) {
			throw new IllegalStateException("Generated code does not parse: " + code);
		}
		String whitespace = prefix.getWhitespace();
		// Only the last line of the prefix is kept. For example, "\n\n\t\t" gives "\n\t\t", so
		// blank lines come only before the first statement.
		Space linePrefix = Space.format("\n" + whitespace.substring(whitespace.lastIndexOf('\n') + 1));
		List<Statement> statements = new ArrayList<>();
		for (Statement statement : ((G.CompilationUnit) parsed).getStatements()) {
			statements.add(statement.withPrefix(statements.isEmpty() ? prefix : linePrefix));
		}
		return statements;
	}

	/**
	 * True for a call with no arguments, which OpenRewrite gives as a single J.Empty.
	 */
	public static boolean hasNoRealArguments(List<Expression> args) {
		// An empty list also counts as no arguments.
		return args.stream().allMatch(J.Empty.class::isInstance);
	}

	/**
	 * True when the class of the new expression, as written (simple or qualified), has the given
	 * simple name.
	 */
	public static boolean isNewClassEqual(J.NewClass nc, String simpleName) {
		if (nc.getClazz() == null) {
			return false;
		}
		// The class is printed as source and trimmed of its prefix, e.g.
		// "io.appium.MultiTouchAction" is compared as "MultiTouchAction".
		String className = nc.getClazz().toString().trim();
		return simpleName.equals(className.substring(className.lastIndexOf('.') + 1));
	}

	public static String buildStringFromExpression(Expression e) {
		return e.toString().trim();
	}

	/**
	 * True when the identifier's type, or its variable's type, as text contains the given text.
	 */
	public static boolean doesVariableTypeContain(J.Identifier id, String text) {
		// The identifier's own type is preferred, with the variable's type as a fallback.
		JavaType type = id.getType() != null ? id.getType()
				: id.getFieldType() != null ? id.getFieldType().getType() : null;
		return type != null && type.toString().contains(text);
	}
}
