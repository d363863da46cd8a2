package com.cyderex.data.query;

import com.cyderex.data.DataException;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.AssociationRoleCondition;
import com.cyderex.data.model.query.AttributeCondition;
import com.cyderex.data.model.query.Condition;
import com.cyderex.data.model.query.EmptyPolicy;
import com.cyderex.data.model.query.ImpliedOperator;
import com.cyderex.data.model.query.KeyCondition;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.Selector;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Queries
 * <p>
 * Utility class for accessing {@link Query queries}
 * <p>
 */
public final class Queries {

    /**
     * Context that stores nothing: set ignores the value and get always returns null, so every
     * parameter reads as empty.
     */
    public static final QueryContext EMPTY_QUERY_CONTEXT = new QueryContext() {
        public QueryContext set(String parameter, Object value) {
            // do nothing
            return this;
        }

        public Object get(String parameter) {
            return null;
        }
    };

    /** Don't allow construction of this class */
    private Queries() {
    }

    /**
     * Gets all the parameters names used in the query conditions
     * 
     * @param query
     * @return the set of used parameters
     */
    public static Set<String> getAllParameters(Query query, DomainModel domain) {
        // A null query or a query without selector yields an empty read-only set, never null.
        if ((query == null) || (query.getSelector() == null)) {
            return Collections.emptySet();
        }
        Set<String> parameters = new HashSet<String>();
        for (Condition condition : query.getSelector().getConditions()) {
            collectParameters(condition, parameters, domain);
        }
        // The caller gets a read-only view and cannot add parameters to it.
        return Collections.unmodifiableSet(parameters);
    }

    /** Returns true if the query's empty policy applies, i.e. all its implied parameters are empty, false otherwise. */
    public static boolean isEmptyPolicyApplicable(Query query, QueryContext queryContext, DomainModel domain)
            throws DataException {
        // Unlike getAllParameters, a null query is rejected here rather than treated as having no
        // parameters.
        if (query == null) {
            throw new IllegalArgumentException("Invalid null query");
        }
        if (query.getSelector() == null) {
            return false;
        }
        // FILL never suppresses the query, whatever the parameter values.
        if (EmptyPolicy.FILL == query.getSelector().getEmptyPolicy()) {
            return false;
        }

        Set<String> impliedParameters = new HashSet<String>();
        Set<String> requiredParameters = new HashSet<String>();
        collectParameters(query, impliedParameters, requiredParameters, domain);
        // With no implied parameters the policy never applies, even if every required parameter is
        // empty.
        if (impliedParameters.isEmpty()) {
            return false;
        }
        EmptyPolicy emptyPolicy = query.getSelector().getEmptyPolicy();
        // EMPTY applies only when no condition is required; EMPTY_ALWAYS_APPLIED applies whatever
        // the required parameters hold.
        if ((emptyPolicy == EmptyPolicy.EMPTY) && requiredParameters.isEmpty()) {
            return parametersAllEmpty(impliedParameters, queryContext);
        } else if (EmptyPolicy.EMPTY_ALWAYS_APPLIED == emptyPolicy) {
            return parametersAllEmpty(impliedParameters, queryContext);
        }
        return false;
    }

    /** Returns true if the query has conditions, false otherwise. */
    public static boolean hasConditions(Query query) {
        if (query == null) {
            return false;
        }
        Selector selector = query.getSelector();
        if (selector == null) {
            return false;
        }
        return !selector.getConditions().isEmpty();
    }

    /** Returns true if all the specified parameters are empty, false otherwise. */
    private static boolean parametersAllEmpty(Set<String> impliedParameters, QueryContext parameters) {
        // Null, "" and a zero-length Object[] count as empty; any other value counts as set. A
        // primitive array is not an Object[], so it counts as set even at length zero.
        for (String parameter : impliedParameters) {
            Object value = parameters.get(parameter);
            if (value != null) {
                if (value instanceof Object[]) {
                    if (((Object[]) value).length > 0) {
                        return false;
                    }
                } else if (!"".equals(value)) { //$NON-NLS-1$
                    return false;
                }
            }
        }
        return true;
    }

    /** Collect all parameters that must be configured at runtime to have a not empty filter. */
    private static void collectParameters(Query query, Set<String> impliedParameters, Set<String> requiredParameters,
                                          DomainModel domain) throws DataException {
        // Without an expression, each condition's own isRequired flag decides which set receives
        // its parameters.
        if (query.getSelector().getExpression() == null) {
            for (Condition condition : query.getSelector().getConditions()) {
                if (condition.isRequired()) {
                    collectParameters(condition, requiredParameters, domain);
                } else {
                    collectParameters(condition, impliedParameters, domain);
                }
            }
            return;
        }

        // The query contains an expression: conditions preceded by an implied operator are implied, the others required
        Map<String, Condition> condMap = new HashMap<String, Condition>();
        // When two conditions share an id, the later one replaces the earlier in the map.
        for (Condition condition : query.getSelector().getConditions()) {
            condMap.put(condition.getId(), condition);
        }

        try {
            StreamTokenizer st = new StreamTokenizer(new StringReader(query.getSelector().getExpression()));
            st.ordinaryChar(' '); // treat spaces as ordinary characters
            ImpliedOperator impliedOperator = null;
            while (st.nextToken() != StreamTokenizer.TT_EOF) {
                // Ordinary characters come back as one-character tokens and words as sval; numbers
                // have ttype TT_NUMBER and a null sval, so they are skipped below.
                String token = st.ttype > 0 ? Character.toString((char) st.ttype) : st.sval;
                if (token == null) {
                    continue;
                }
                // An operator stays pending across spaces, brackets and unknown tokens until the
                // next known condition id, which it marks as implied.
                if (ImpliedOperator.get(token) != null) {
                    impliedOperator = ImpliedOperator.get(token);
                } else if (condMap.containsKey(token)) {
                    // A condition id with no pending operator before it is required.
                    if (impliedOperator == null) {
                        collectParameters(condMap.get(token), requiredParameters, domain);
                    } else {
                        collectParameters(condMap.get(token), impliedParameters, domain);
                    }
                    // Each operator marks only the one condition right after it.
                    impliedOperator = null;
                }
            }
        } catch (Exception e) {
            // Any failure while tokenizing or collecting is rethrown as DataException carrying the
            // expression text.
            throw new DataException("An error occurred parsing expression " + query.getSelector().getExpression(), e);
        }

    }

    /** Add condition parameters to the specified set */
    private static void collectParameters(Condition condition, Set<String> parameters, DomainModel domain) {
        // Condition types other than these three add no parameters.
        if (condition instanceof KeyCondition) {
            collectParameters((KeyCondition) condition, parameters, domain);
        } else if (condition instanceof AttributeCondition) {
            collectParameters((AttributeCondition) condition, parameters, domain);
        } else if (condition instanceof AssociationRoleCondition) {
            collectParameters((AssociationRoleCondition) condition, parameters, domain);
        }
    }

    /** Add condition parameters to the specified set */
    private static void collectParameters(KeyCondition condition, Set<String> parameters, DomainModel domain) {
        // One parameter per key attribute of the bound class, named conditionId.keyAttributeId;
        // condition "k1" with key attribute "oid" gives "k1.oid".
        ClassModel classModel = domain.getClassModel(condition.getSelector().getDataBinding());
        for (AttributeModel attribute : classModel.getKeyAttributes()) {
            parameters.add(condition.getId() + '.' + attribute.getId());
        }
    }

    /** Add condition parameters to the specified set */
    private static void collectParameters(AttributeCondition condition, Set<String> parameters, DomainModel domain) {
        // An attribute condition has a single parameter named after the condition id itself.
        parameters.add(condition.getId());
    }

    /** Add condition parameters to the specified set */
    private static void collectParameters(AssociationRoleCondition condition, Set<String> parameters,
                                          DomainModel domain) {
        // the parameters are named [conditionId].[keyAttributeId] for the source class of the first
        // role, the class whose keys the evaluators read
        List<String> roles = condition.getRoles();
        // The roles list must not be empty; with no roles, get(0) throws
        // IndexOutOfBoundsException.
        ClassModel classModel = domain.getAssociationRoleModel(roles.get(0)).getSourceClassModel();
        for (AttributeModel attribute : classModel.getKeyAttributes()) {
            parameters.add(condition.getId() + '.' + attribute.getId());
        }
    }
}
