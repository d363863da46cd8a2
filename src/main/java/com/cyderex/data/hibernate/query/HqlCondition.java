/*
 * Base for HQL condition builders: it tracks whether a condition belongs in HAVING, collects query
 * nodes lazily, and provides the neutral placeholder fragment and null/empty-array test that
 * subclasses use when a value is absent.
 */
package com.cyderex.data.hibernate.query;

import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.BooleanOperator;
import com.cyderex.data.model.query.ImpliedOperator;
import com.cyderex.data.model.query.Predicate;
import com.cyderex.data.model.query.Selector;
import com.cyderex.data.query.QueryContext;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

abstract class HqlCondition {
    protected static final String COLON = ":";
    /**
     * Once set to true it stays true; see setHavingCondition.
     */
    private boolean havingCondition = false;
    private Set<QueryNode> queryNodes;

    HqlCondition(ImpliedOperator impliedOperator,DomainModel domain,AliasProvider aliasProvider) {
    }

    public abstract boolean isRequired() ;

    public void setHavingCondition(boolean havingCondition){
        // OR-accumulates, so a later false call cannot clear an earlier true.
        this.havingCondition |= havingCondition;
    }

    public boolean isHavingCondition() {
        return havingCondition;
    }
    
    protected String computeImpliedFragment(Selector selector,ImpliedOperator impliedOperator) {
        
        BooleanOperator selBoolOp = selector.getBooleanOperator();
        
        // An explicit implied operator wins; otherwise the placeholder is neutral for the
        // selector's operator, "1 = 1" under AND and "1 = 0" under OR, so a missing value does not
        // change the combined result.
        if (ImpliedOperator.IF_NULL_TRUE == impliedOperator) {
            return "1 = 1";
        } 
        if (ImpliedOperator.IF_NULL_FALSE == impliedOperator) { 
            return "1 = 0";
        }
        return (BooleanOperator.AND == selBoolOp) ? "1 = 1" : "1 = 0";
    }    
    
    /**
     * The default appends nothing and reports that no implied-only fragment was rendered.
     */
    public boolean computeConditionFragment(StringBuilder hql, QueryContext context,
            QueryParameters queryParameters) {
        return false;
    }
    
    protected Translators.Translator getTranslator(Predicate predicate) {
        return Translators.getTranslator(predicate);
    }

    public Set<QueryNode> getQueryNodes() {
        // Returns an empty set until the first node is added, and the set is only created on that
        // first add.
        if (queryNodes == null) {
            return Collections.<QueryNode>emptySet();
        }
        return queryNodes;
    }

    public void addQueryNode(QueryNode queryNode) {
        if (queryNodes == null) {
            queryNodes = new HashSet<QueryNode>();
        }
        queryNodes.add(queryNode);
    }
    
    /**
     * True only for null or a zero-length array; empty strings and empty collections count as
     * values.
     */
    protected boolean isNullOrEmptyArray(Object value) {
        if( value==null ) {
            return true;
        } else {
            if( value.getClass().isArray() ) {
                if( Array.getLength(value)==0 ) {
                    return true;
                } 
                return false;
            }
            return false;
        }
    }    
}
