/*
 * Rewrites calls to the deprecated findElementBy* and findElementsBy* locator methods in Groovy
 * scripts into findElement or findElements with a By or AppiumBy locator, and drops three mobile
 * element imports. The visitor keeps a name-to-template table. visitMethodInvocation looks up each
 * call's simple name after the call's children are visited, fills the template with the receiver
 * and the single argument, and queues the matching import. visitCompilationUnit walks the whole
 * unit first and then removes the element imports from the result.
 */
package com.evvania.katalon.migration.service.recipes.ks9to10;

import com.evvania.katalon.migration.service.AstRecipeHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.groovy.GroovyVisitor;
import org.openrewrite.groovy.tree.G;
import org.openrewrite.java.AddImport;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.tree.J;

/**
 * {@link Recipe} implementation that replaces deprecated findElement* methods
 * (such as findElementByXPath, findElementById, findElementsByClassName, etc.)
 * with the unified findElement(By.*) and findElements(By.*) format. For example,
 * {@code driver.findElementByXPath(xpath)} would be transformed to {@code driver.findElement(By.xpath(xpath))}.
 *
 * <p>
 *
 * It also handles specific contexts:
 *
 * <ul>
 *   <li>
 *     <strong>Appium Mobile Context:</strong>
 *     For Appium-specific strategies like findElementByAccessibilityId, findElementByAndroidUIAutomator, etc.,
 *     this recipe converts them to the corresponding {@code AppiumBy.*} methods.
 *   </li>
 *   <li>
 *     <strong>Import Management:</strong>
 *     Automatically adds the correct import statements (e.g., {@code org.openqa.selenium.By} or {@code io.appium.java_client.AppiumBy})
 *     after the migration. It also removes deprecated Appium mobile element imports.
 *   </li>
 * </ul>
 *
 * </p>
 */
public class FindElementBy extends Recipe {

	@Override
	public String getDisplayName() {
		return "Replace deprecated findElement* methods with findElement(By.*) and findElements(By.*)";
	}

	@Override
	public String getDescription() {
		return "Replace deprecated findElement* methods with findElement(By.*) and findElements(By.*)";
	}

	@Override
	public TreeVisitor<?, ExecutionContext> getVisitor() {
		// A new visitor, and so a new template table, is built on each call; the table is only
		// read after the initializer below has filled it.
		return new GroovyVisitor<>() {

			// Map of deprecated methods and their corresponding JavaTemplates
			private final Map<String, JavaTemplate> templates = new HashMap<>();

			{
				// Deprecated By-based methods
				templates.put("findElementByXPath", JavaTemplate.builder("#{any()}.findElement(By.xpath(#{any()}))")
						.build());
				// In every template the first #{any()} takes the receiver and the second takes the
				// single argument, in the same order as the two values passed to apply below; each
				// key is an exact simple method name, so no prefix matching happens.
				templates.put("findElementById", JavaTemplate.builder("#{any()}.findElement(By.id(#{any()}))").build());
				templates.put("findElementByClassName",
						JavaTemplate.builder("#{any()}.findElement(By.className(#{any()}))").build());
				templates.put("findElementByCssSelector",
						JavaTemplate.builder("#{any()}.findElement(By.cssSelector(#{any()}))").build());
				templates.put("findElementByLinkText",
						JavaTemplate.builder("#{any()}.findElement(By.linkText(#{any()}))").build());
				templates.put("findElementByName", JavaTemplate.builder("#{any()}.findElement(By.name(#{any()}))").build());
				templates.put("findElementByPartialLinkText",
						JavaTemplate.builder("#{any()}.findElement(By.partialLinkText(#{any()}))").build());
				templates.put("findElementByTagName",
						JavaTemplate.builder("#{any()}.findElement(By.tagName(#{any()}))").build());
				templates.put("findElementsByXPath", JavaTemplate.builder("#{any()}.findElements(By.xpath(#{any()}))").build());
				templates.put("findElementsById", JavaTemplate.builder("#{any()}.findElements(By.id(#{any()}))").build());
				templates.put("findElementsByClassName",
						JavaTemplate.builder("#{any()}.findElements(By.className(#{any()}))").build());
				templates.put("findElementsByCssSelector",
						JavaTemplate.builder("#{any()}.findElements(By.cssSelector(#{any()}))").build());
				templates.put("findElementsByLinkText",
						JavaTemplate.builder("#{any()}.findElements(By.linkText(#{any()}))").build());
				templates.put("findElementsByName", JavaTemplate.builder("#{any()}.findElements(By.name(#{any()}))").build());
				templates.put("findElementsByPartialLinkText",
						JavaTemplate.builder("#{any()}.findElements(By.partialLinkText(#{any()}))").build());
				templates.put("findElementsByTagName",
						JavaTemplate.builder("#{any()}.findElements(By.tagName(#{any()}))").build());

				// Deprecated methods for AppiumDriver
				templates.put("findElementByAccessibilityId",
						JavaTemplate.builder("#{any()}.findElement(AppiumBy.accessibilityId(#{any()}))").build());
				// The AppiumBy entries are told apart later only by the text "AppiumBy." in their
				// code, which decides which import is queued.
				templates.put("findElementByAndroidUIAutomator",
						JavaTemplate.builder("#{any()}.findElement(AppiumBy.androidUIAutomator(#{any()}))").build());
				templates.put("findElementByAndroidViewTag",
						JavaTemplate.builder("#{any()}.findElement(AppiumBy.androidViewTag(#{any()}))").build());
				templates.put("findElementByIosClassChain",
						JavaTemplate.builder("#{any()}.findElement(AppiumBy.iOSClassChain(#{any()}))").build());
				templates.put("findElementByIosNsPredicate",
						JavaTemplate.builder("#{any()}.findElement(AppiumBy.iOSNsPredicateString(#{any()}))").build());
				templates.put("findElementsByAccessibilityId",
						JavaTemplate.builder("#{any()}.findElements(AppiumBy.accessibilityId(#{any()}))").build());
				templates.put("findElementsByAndroidUIAutomator",
						JavaTemplate.builder("#{any()}.findElements(AppiumBy.androidUIAutomator(#{any()}))").build());
				templates.put("findElementsByAndroidViewTag",
						JavaTemplate.builder("#{any()}.findElements(AppiumBy.androidViewTag(#{any()}))").build());
				templates.put("findElementsByIosClassChain",
						JavaTemplate.builder("#{any()}.findElements(AppiumBy.iOSClassChain(#{any()}))").build());
				templates.put("findElementsByIosNsPredicate",
						JavaTemplate.builder("#{any()}.findElements(AppiumBy.iOSNsPredicateString(#{any()}))").build());
				templates.put("findElementByImage",
						JavaTemplate.builder("#{any()}.findElement(AppiumBy.image(#{any()}))").build());
				templates.put("findElementsByImage",
						JavaTemplate.builder("#{any()}.findElements(AppiumBy.image(#{any()}))").build());
			}

			@Override
			public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
				// Children are visited first, so a deprecated call nested inside the receiver or
				// the argument is already rewritten when this call is matched.
				J.MethodInvocation methodCall = (J.MethodInvocation) super.visitMethodInvocation(method, ctx);

				// Apply corresponding template if the method is deprecated, has only 1 argument and is called on an Appium driver
				JavaTemplate template = templates.get(methodCall.getSimpleName());
				// All three conditions must hold: a known name with two or more arguments, or a
				// call the helper rejects, is returned unchanged. An unknown name gives a null
				// template and skips the other checks.
				if (template != null && methodCall.getArguments().size() == 1
						&& AstRecipeHelper.isMethodSelectAppiumDriver(methodCall)) {
					// Example: driver.findElementById("login") becomes
					// driver.findElement(By.id("login")), and the whole invocation is replaced in
					// place in the tree.
					J.MethodInvocation newMethodCall = template.apply(getCursor(), methodCall.getCoordinates().replace(),
							methodCall.getSelect(), methodCall.getArguments().get(0));

					// Add import
					if (template.getCode().contains("AppiumBy.")) {
						// onlyIfReferenced is false, so the import is added even if the new
						// locator type is not found as a reference in the tree; one AddImport is
						// queued for each rewritten call.
						doAfterVisit(new AddImport("io.appium.java_client.AppiumBy", null, false));
					} else {
						doAfterVisit(new AddImport("org.openqa.selenium.By", null, false));
					}
					return newMethodCall;
				}
				return methodCall;
			}

			@Override
			public G.CompilationUnit visitCompilationUnit(G.CompilationUnit cu, ExecutionContext ctx) {
				// The whole unit, including every method invocation, is visited before imports are
				// touched, and the AddImport visitors queued above run only after this visit
				// finishes.
				G.CompilationUnit visitedCu = (G.CompilationUnit) super.visitCompilationUnit(cu, ctx);

				// Remove useless import
				Set<String> importsToRemove = Set.of("io.appium.java_client.MobileElement",
						"io.appium.java_client.android.AndroidElement", "io.appium.java_client.ios.IOSElement");
				// No imports are added here (empty first set); the three element imports are
				// handed to the helper for removal on every unit, whether or not any call was
				// rewritten.
				return AstRecipeHelper.updateImports(visitedCu, Set.of(), importsToRemove);
			}
		};
	}
}
