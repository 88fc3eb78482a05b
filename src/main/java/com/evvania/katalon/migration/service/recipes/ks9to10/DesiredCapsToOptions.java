/*
 * Rewrites Groovy test scripts that build Selenium DesiredCapabilities so they use browser Options
 * classes instead. One visitor instance carries state through the traversal. Declarations
 * initialized with DesiredCapabilities.firefox(), chrome() or edge() become FirefoxOptions,
 * ChromeOptions or EdgeOptions declarations, and their names are recorded so that later
 * setCapability calls on those names can become typed setters. Other setCapability calls keep
 * their receiver, except that keys outside the W3C and appium: sets are redirected into a
 * per-variable map and tagged with a marker. The block pass then uses that marker to insert the
 * map declaration and its cloud:options registration before the first tagged call. Imports
 * gathered along the way are added, and the MobileCapabilityType import is removed, only after the
 * whole compilation unit has been visited.
 */
package com.evvania.katalon.migration.service.recipes.ks9to10;

import com.evvania.katalon.migration.model.AppiumConstants;
import com.evvania.katalon.migration.service.AstRecipeHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.groovy.GroovyVisitor;
import org.openrewrite.groovy.tree.G;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.jgit.util.StringUtils;
import org.openrewrite.marker.Marker;

public class DesiredCapsToOptions extends Recipe {
    /**
     * Carries two names from visitMethodInvocation to migrateStatements: the receiver whose
     * capabilities are being set, and the map variable its vendor capabilities go into. These let
     * the block pass know which map to declare and which variable to attach it to.
     */
    public class CloudOptionsMarker implements Marker {
        /**
         * Each marker instance gets its own random id when it is constructed.
         */
        private final UUID id = UUID.randomUUID();
        private final String browserOptionsVarName;
        private final String cloudOptionsVarName;

        public CloudOptionsMarker(String browserOptionsVarName, String cloudOptionsVarName) {
            this.browserOptionsVarName = browserOptionsVarName;
            this.cloudOptionsVarName = cloudOptionsVarName;
        }

        @Override
        public UUID getId() {
            return id;
        }

        @Override
        public CloudOptionsMarker withId(UUID id) {
            return new CloudOptionsMarker(this.browserOptionsVarName, this.cloudOptionsVarName);
        }

        public String getBrowserOptionsVarName() {
            return browserOptionsVarName;
        }

        public String getCloudOptionsVarName() {
            return cloudOptionsVarName;
        }
    }

    @Override
    public String getDisplayName() {
        return "Migrate DesiredCapabilities to Options";
    }

    @Override
    public String getDescription() {
        return "Migrates usage of DesiredCapabilities to FirefoxOptions/ChromeOptions with proper capability mapping";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new GroovyVisitor<ExecutionContext>() {
            // Templates for creating new Options
            private final JavaTemplate FIREFOX_OPTIONS_DECLARATION = JavaTemplate.builder("FirefoxOptions #{} = new FirefoxOptions()").build();
            private final JavaTemplate CHROME_OPTIONS_DECLARATION = JavaTemplate.builder("ChromeOptions #{} = new ChromeOptions()").build();
            private final JavaTemplate EDGE_OPTIONS_DECLARATION = JavaTemplate.builder("EdgeOptions #{} = new EdgeOptions()").build();

            // The first slot is the map variable name and the two any() slots take the key and
            // value expressions, so a call becomes, for example, cloudOptionsOfCaps.put("build",
            // value).
            private final JavaTemplate CLOUD_OPTIONS_PUT = JavaTemplate.builder("#{}.put(#{any()}, #{any()})").build();

            // Templates for setting W3C capabilities
            private final Map<String, JavaTemplate> W3C_SET_CAP_TEMPLATES = createW3CSetCapTemplates();

            // Keys are the legacy capability names as they appear after key conversion. A key
            // found here is rewritten to a typed setter on the same receiver, and the value
            // expression is passed into the any() slot. Map.of makes the table immutable.
            private Map<String, JavaTemplate> createW3CSetCapTemplates() {
                return Map.of(
                        "platform", JavaTemplate.builder("#{}.setPlatformName(#{any()})").build(),
                        "version", JavaTemplate.builder("#{}.setBrowserVersion(#{any()})").build(),
                        "acceptSslCerts", JavaTemplate.builder("#{}.setAcceptInsecureCerts(#{any()})").build(),
                        // Note: unexpectedAlertBehaviour and pageLoadStrategy require enum constants,
                        // which are handled specially in visitMethodInvocation
                        "unexpectedAlertBehaviour", JavaTemplate.builder("#{}.setUnhandledPromptBehaviour(#{any()})").build(),
                        "pageLoadStrategy", JavaTemplate.builder("#{}.setPageLoadStrategy(#{any()})").build()
                );
            }

            // This is the fallback for W3C-standard and appium:-prefixed keys: it keeps the
            // setCapability form but swaps in the converted key literal.
            private final JavaTemplate SET_CAP_TEMPLATE = JavaTemplate.builder("#{}.setCapability(#{any()}, #{any()})").build();

            // Both visit methods fill this set during the traversal, and visitCompilationUnit
            // passes it to updateImports once the traversal of the unit has returned.
            private final Set<String> importsToAdd = new HashSet<>();

            // Names of the variables whose declaration became an Options declaration
            private final Set<String> optionsVarNames = new HashSet<>();

            @Override
            public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable, ExecutionContext ctx) {
                // The children are visited first, so any nested calls in the initializer are
                // already rewritten before the declaration itself can be replaced.
                J.VariableDeclarations varDecls = (J.VariableDeclarations) super.visitVariableDeclarations(multiVariable, ctx);
                J.VariableDeclarations newVarDecls = null;

                // Only a bare identifier type matches. A qualified type such as
                // org.openqa.selenium.remote.DesiredCapabilities is a field access, not an
                // identifier, so that declaration is left unchanged.
                if (varDecls.getTypeExpression() instanceof J.Identifier) {
                    J.Identifier typeId = (J.Identifier) varDecls.getTypeExpression();
                    if ("DesiredCapabilities".equals(typeId.getSimpleName())) {
                        // The new declaration takes the name of the first declared variable.
                        String varName = varDecls.getVariables().get(0).getName().getSimpleName();

                        J.VariableDeclarations.NamedVariable namedVariable = varDecls.getVariables().get(0);
                        // A DesiredCapabilities declaration is left untouched unless its
                        // initializer is DesiredCapabilities.firefox(), chrome() or edge(). For
                        // any other initializer, its setCapability calls are still rewritten, but
                        // keep setCapability where Options alone have a typed setter.
                        if (namedVariable.getInitializer() instanceof J.MethodInvocation) {
                            // Example: DesiredCapabilities caps = DesiredCapabilities.chrome()
                            // becomes ChromeOptions caps = new ChromeOptions(), adds the
                            // ChromeOptions import, and records "caps". An initializer such as new
                            // DesiredCapabilities() is a J.NewClass, so it never reaches this
                            // branch.
                            J.MethodInvocation init = (J.MethodInvocation) namedVariable.getInitializer();
                            if (isDesiredCapabilitiesFirefox(init)) {
                                newVarDecls = FIREFOX_OPTIONS_DECLARATION.apply(updateCursor(varDecls),
                                        varDecls.getCoordinates().replace(), varName);
                                importsToAdd.add("org.openqa.selenium.firefox.FirefoxOptions");
                            } else if (isDesiredCapabilitiesChrome(init)) {
                                newVarDecls = CHROME_OPTIONS_DECLARATION.apply(updateCursor(varDecls),
                                        varDecls.getCoordinates().replace(), varName);
                                importsToAdd.add("org.openqa.selenium.chrome.ChromeOptions");
                            } else if (isDesiredCapabilitiesEdge(init)) {
                                newVarDecls = EDGE_OPTIONS_DECLARATION.apply(updateCursor(varDecls),
                                        varDecls.getCoordinates().replace(), varName);
                                importsToAdd.add("org.openqa.selenium.edge.EdgeOptions");
                            }
                        }
                    }
                }

                // newVarDecls stays null when the type, the initializer or the factory name did
                // not match, and the declaration is then returned as visited.
                if (newVarDecls != null) {
                    optionsVarNames.add(newVarDecls.getVariables().get(0).getSimpleName());
                    return newVarDecls;
                }
                return varDecls;
            }

            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                // Argument expressions are visited before this call is examined.
                J.MethodInvocation methodCall = (J.MethodInvocation) super.visitMethodInvocation(method, ctx);

                if (!isSetCapabilityCall(methodCall)) {
                    return methodCall;
                }

                Expression originalCapKey = methodCall.getArguments().get(0);
                Expression originalCapValue = methodCall.getArguments().get(1);
                // The key is converted before its name is read, so an enum key such as
                // MobileCapabilityType.X is matched by its string name in the checks below.
                Expression convertedCapKey = convertMobileCapKey(originalCapKey);

                String capabilityName = extractStringValue(convertedCapKey);
                // The name is null when the key was neither a string literal nor a recognized
                // MobileCapabilityType constant, and then the call is kept as it is.
                if (capabilityName == null) {
                    return methodCall;
                }

                // Every rewritten form below targets this receiver name: the typed setter, the
                // kept setCapability call, and the derived map variable name.
                String browserOptionsVarName = AstRecipeHelper.getVariableName(methodCall);
                // Leave browserName calls unchanged
                if ("browserName".equals(capabilityName)) {
                    return methodCall;
                }


                // Check if this is a W3C standard capability that has a specific setter method
                if (W3C_SET_CAP_TEMPLATES.containsKey(capabilityName)) {
                    // Typed setters exist on Options only
                    if (!optionsVarNames.contains(browserOptionsVarName)) {
                        // A receiver that was not converted to Options keeps its setCapability
                        // call unchanged, with its original key. This only happens for names not
                        // yet in optionsVarNames, so it depends on the declaration having been
                        // visited before the call.
                        return methodCall;
                    }
                    JavaTemplate template = W3C_SET_CAP_TEMPLATES.get(capabilityName);
                    Expression convertedValue = originalCapValue;

                    // Special handling for enum values that need to be converted
                    if ("unexpectedAlertBehaviour".equals(capabilityName)) {
                        // A value that is not a string literal, such as a variable, is passed to
                        // the setter as it is, and no enum import is added.
                        String strValue = extractStringValue(originalCapValue);
                        if (strValue != null) {
                            convertedValue = AstRecipeHelper.createEnumFieldAccess(convertToUnexpectedAlertBehaviour(strValue));
                            importsToAdd.add("org.openqa.selenium.UnexpectedAlertBehaviour");
                        }
                    } else if ("pageLoadStrategy".equals(capabilityName)) {
                        String strValue = extractStringValue(originalCapValue);
                        if (strValue != null) {
                            convertedValue = AstRecipeHelper.createEnumFieldAccess(convertToPageLoadStrategy(strValue));
                            importsToAdd.add("org.openqa.selenium.PageLoadStrategy");
                        }
                    }

                    // The typed setter replaces the whole call in place. The original key is
                    // dropped, because the method name now carries the capability.
                    return template.apply(getCursor(), methodCall.getCoordinates().replace(),
                            browserOptionsVarName, convertedValue);
                }

                // Check if this is a W3C standard capability or appium prefixed capability without vendor prefix
                // These go directly on the browser options, not in cloud:options
                if (AppiumConstants.W3C_STANDARD_CAPS.contains(capabilityName) ||
                   (capabilityName.startsWith("appium:"))){
                    // The receiver and value stay the same, but the key becomes the converted
                    // literal, so an enum key is turned into its string form here.
                    return SET_CAP_TEMPLATE.apply(getCursor(), methodCall.getCoordinates().replace(),
                            browserOptionsVarName, convertedCapKey, originalCapValue);
                }

                // Handle custom capabilities and vendor capabilities (containing ':')
                // These go into cloud:options
                String cloudOptionsVarName = "cloudOptionsOf" + StringUtils.capitalize(browserOptionsVarName);
                // The map name is derived from the receiver. For example, "caps" gives
                // cloudOptionsOfCaps, so every put for the same receiver within a statement list
                // shares one map.
                J.MethodInvocation newMethodCall = CLOUD_OPTIONS_PUT.apply(getCursor(), methodCall.getCoordinates().replace(),
                        cloudOptionsVarName, convertedCapKey, originalCapValue);

                // The marker is appended to the call's existing markers. migrateStatements later
                // looks for it to decide where the map declaration must be inserted.
                newMethodCall = newMethodCall.withMarkers(methodCall.getMarkers().add(new CloudOptionsMarker(browserOptionsVarName, cloudOptionsVarName)));
                importsToAdd.add("java.util.Map");
                importsToAdd.add("java.util.HashMap");
                return newMethodCall;
            }

            @Override
            public J.Block visitBlock(J.Block block, ExecutionContext ctx) {
                J.Block visitedBlock = (J.Block) super.visitBlock(block, ctx);
                // This pass runs after the children are visited, so the put calls in this block
                // already carry their markers.
                List<Statement> newStatements = migrateStatements(visitedBlock.getStatements());
                return visitedBlock.withStatements(newStatements);
            }

            @Override
            public G.CompilationUnit visitCompilationUnit(G.CompilationUnit cu, ExecutionContext ctx) {
                G.CompilationUnit visitedCu = (G.CompilationUnit) super.visitCompilationUnit(cu, ctx);
                List<Statement> statements = visitedCu.getStatements();
                // Top-level script statements sit directly in the compilation unit rather than in
                // a J.Block, so visitBlock does not reach them and they get the same insertion
                // pass here.
                List<Statement> newStatements = migrateStatements(statements);
                // The MobileCapabilityType import is dropped because enum keys have been rewritten
                // to string literals by convertMobileCapKey.
                Set<String> importsToRemove = Set.of("io.appium.java_client.remote.MobileCapabilityType");
                
                return AstRecipeHelper.updateImports(
                    visitedCu.withStatements(newStatements), 
                    importsToAdd, 
                    importsToRemove
                );
            }

            private List<Statement> migrateStatements(List<Statement> statements) {
                // Inserts the cloud options map declaration before the first marked statement of each map variable
                List<Statement> newStatements = new ArrayList<>();

                // This set is local to a single statement list. A second block with puts for the
                // same receiver therefore gets its own map declaration.
                Set<String> alreadyDefinedCloudOptionsVarNames = new HashSet<>();

                for (Statement statement : statements) {
                    // Only statements that are themselves method invocations are checked for the
                    // marker; a marked call nested inside another expression is not seen here.
                    if (statement instanceof J.MethodInvocation) {
                        J.MethodInvocation methodCall = (J.MethodInvocation) statement;

                        // Check if this is marked with CloudOptionsMarker
                        if (methodCall.getMarkers().findFirst(CloudOptionsMarker.class).isPresent()) {
                            CloudOptionsMarker marker = methodCall.getMarkers().findFirst(CloudOptionsMarker.class).get();
                            String browserOptionsVarName = marker.getBrowserOptionsVarName();
                            String cloudOptionsVarName = marker.getCloudOptionsVarName();

                            if (!alreadyDefinedCloudOptionsVarNames.contains(cloudOptionsVarName)) {
                                // First cloud option for this driver, add the Map declaration
                                String codeTemplate = "Map<String, Object> %s = new HashMap<>();\n%s.setCapability(\"cloud:options\", %s);";
                                // Example for receiver caps: Map<String, Object>
                                // cloudOptionsOfCaps = new HashMap<>(); followed by
                                // caps.setCapability("cloud:options", cloudOptionsOfCaps);.
                                String code = String.format(codeTemplate,
                                        cloudOptionsVarName, browserOptionsVarName, cloudOptionsVarName);
                                
                                // The inserted statements reuse the marked statement's prefix so
                                // that indentation and comments stay attached before the new code;
                                // the marked statement then starts on its own line, as they do.
                                newStatements.addAll(AstRecipeHelper.buildStatementsFromGroovyCode(code, statement.getPrefix()));
                                // After addAll, the last element of newStatements is the last
                                // inserted statement, so the marked call takes that statement's
                                // prefix.
                                statement = statement.withPrefix(newStatements.get(newStatements.size() - 1).getPrefix());
                                alreadyDefinedCloudOptionsVarNames.add(cloudOptionsVarName);
                            }
                        }
                    }
                    // The current statement is always kept, after any statements inserted for it,
                    // so the original order of the block is preserved.
                    newStatements.add(statement);
                }

                return newStatements;
            }

            // The match uses simple names only and does not check the resolved type, so the
            // receiver must be written exactly as DesiredCapabilities.
            private boolean isDesiredCapabilitiesFirefox(J.MethodInvocation methodInvocation) {
                if (methodInvocation.getSelect() instanceof J.Identifier) {
                    J.Identifier selectIdentifier = (J.Identifier) methodInvocation.getSelect();
                    if ("DesiredCapabilities".equals(selectIdentifier.getSimpleName()) &&
                            "firefox".equals(methodInvocation.getSimpleName())) {
                        return true;
                    }
                }
                return false;
            }

            private boolean isDesiredCapabilitiesChrome(J.MethodInvocation methodInvocation) {
                if (methodInvocation.getSelect() instanceof J.Identifier) {
                    J.Identifier selectIdentifier = (J.Identifier) methodInvocation.getSelect();
                    if ("DesiredCapabilities".equals(selectIdentifier.getSimpleName()) &&
                            "chrome".equals(methodInvocation.getSimpleName())) {
                        return true;
                    }
                }
                return false;
            }
            
            private boolean isDesiredCapabilitiesEdge(J.MethodInvocation methodInvocation) {
                if (methodInvocation.getSelect() instanceof J.Identifier) {
                    J.Identifier selectIdentifier = (J.Identifier) methodInvocation.getSelect();
                    if ("DesiredCapabilities".equals(selectIdentifier.getSimpleName()) &&
                            "edge".equals(methodInvocation.getSimpleName())) {
                        return true;
                    }
                }
                return false;
            }

            // The receiver must be a bare identifier. Chained calls and field-access receivers are
            // not matched.
            private boolean isSetCapabilityCall(J.MethodInvocation methodInvocation) {
                if (methodInvocation.getSelect() instanceof J.Identifier) {
                    J.Identifier selectIdentifier = (J.Identifier) methodInvocation.getSelect();
                    // A missing type becomes "", which fails the contains check, so calls on
                    // untyped identifiers are never rewritten.
                    String objectType = selectIdentifier.getType() != null ? selectIdentifier.getType().toString() : "";
                    if (objectType.contains("DesiredCapabilities") &&
                            "setCapability".equals(methodInvocation.getSimpleName()) &&
                            methodInvocation.getArguments().size() == 2) {
                        return true;
                    }
                }
                return false;
            }

            // Returns null for a non-literal expression and for a literal that is not a string,
            // such as a boolean or a number.
            private String extractStringValue(Expression expr) {
                if (expr instanceof J.Literal) {
                    J.Literal literal = (J.Literal) expr;
                    if (literal.getValue() instanceof String) {
                        return (String) literal.getValue();
                    }
                }
                return null;
            }

            /**
             * Convert MobileCapabilityType enum or string literal to string literal with proper prefix
             * Handles both MobileCapabilityType.AUTOMATION_NAME and "automationName" formats
             * - Capabilities from the APPIUM_PREFIX_REQUIRED_CAPS list: prefixed with "appium:"
             * - Other capabilities: kept as-is (no prefix)
             */
            private Expression convertMobileCapKey(Expression originalCapExpr) {
                String capabilityName = null;
                // Enum keys are detected by the expression's text form starting with
                // MobileCapabilityType., not by its resolved type.
                String exprStr = originalCapExpr.toString();

                // Check for MobileCapabilityType enum format (e.g., MobileCapabilityType.AUTOMATION_NAME)
                if (exprStr != null && exprStr.startsWith("MobileCapabilityType.")) {
                    // Extract the enum constant name (e.g., "AUTOMATION_NAME")
                    String deprecatedCap = exprStr.substring("MobileCapabilityType.".length());
                    // Map to string literal using the utility function
                    capabilityName = AppiumConstants.convertMobileCapabilityTypeEnumToString(deprecatedCap);
                } 
                // Check for string literal format (e.g., "automationName")
                else if (originalCapExpr instanceof J.Literal) {
                    J.Literal literal = (J.Literal) originalCapExpr;
                    if (literal.getValue() instanceof String) {
                        capabilityName = (String) literal.getValue();
                    }
                }

                // This applies when the key was neither a recognized enum text nor a string
                // literal, for example a variable.
                if (capabilityName == null) {
                    // No change needed, return as-is
                    return originalCapExpr;
                }

                // Capabilities which should be preceded with 'appium:'
                if (AppiumConstants.APPIUM_PREFIX_REQUIRED_CAPS.contains(capabilityName) && 
                    !capabilityName.startsWith("appium:")) {
                    capabilityName = "appium:" + capabilityName;
                }

                // A new literal is built even when the name did not change, so a plain literal key
                // is always replaced by an equivalent literal.
                return AstRecipeHelper.createStringLiteral(capabilityName);
            }

            // The match ignores case, so "Dismiss And Notify" maps to DISMISS_AND_NOTIFY. Any
            // unlisted text, such as "reject", falls back to ACCEPT.
            private String convertToUnexpectedAlertBehaviour(String value) {
                // Maps accept, dismiss, their "and notify" forms and ignore to the matching enum
                // constant
                String lower = value.toLowerCase();
                switch (lower) {
                    case "accept":
                        return "UnexpectedAlertBehaviour.ACCEPT";
                    case "dismiss":
                        return "UnexpectedAlertBehaviour.DISMISS";
                    case "accept and notify":
                        return "UnexpectedAlertBehaviour.ACCEPT_AND_NOTIFY";
                    case "dismiss and notify":
                        return "UnexpectedAlertBehaviour.DISMISS_AND_NOTIFY";
                    case "ignore":
                        return "UnexpectedAlertBehaviour.IGNORE";
                    default:
                        return "UnexpectedAlertBehaviour.ACCEPT"; // default value
                }
            }

            // Matching ignores case, so "EAGER" and "eager" both give EAGER, and any other text
            // gives NORMAL.
            private String convertToPageLoadStrategy(String value) {
                // Maps eager, none and normal to the matching enum constant
                String lower = value.toLowerCase();
                switch (lower) {
                    case "eager":
                        return "PageLoadStrategy.EAGER";
                    case "none":
                        return "PageLoadStrategy.NONE";
                    case "normal":
                        return "PageLoadStrategy.NORMAL";
                    default:
                        return "PageLoadStrategy.NORMAL"; // default value
                }
            }
        };
    }
}
