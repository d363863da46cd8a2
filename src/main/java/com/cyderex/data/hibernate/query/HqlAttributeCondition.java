/*
 * Translates one attribute condition into an HQL boolean fragment and binds its parameter values.
 * The constructor sorts the condition's attributes: those reachable without a new path become
 * direct SimpleConditionFragments, and those needing a path not already in the given set are
 * grouped by path into SubSelectConditionFragments. computeConditionFragment later renders every
 * fragment against a QueryContext, joins them with OR and reports whether only implied
 * placeholders were emitted. Parameter names come from the shared parameter base name plus
 * fragment position, so fragments of the same condition never bind the same name.
 */
package com.cyderex.data.hibernate.query;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.cyderex.commons.base.Strings2;
import com.cyderex.data.Arrays;
import com.cyderex.data.DataException;
import com.cyderex.data.converters.ValueConverter;
import com.cyderex.data.hibernate.HibernateDataSource;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.Type;
import com.cyderex.data.model.query.AttributeCondition;
import com.cyderex.data.model.query.BooleanOperator;
import com.cyderex.data.model.query.ImpliedOperator;
import com.cyderex.data.model.query.Predicate;
import com.cyderex.data.model.query.Selector;
import com.cyderex.data.query.QueryContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
class HqlAttributeCondition extends HqlCondition {
    /**
     * Contract: render appends HQL for one fragment and registers its parameter values; pos is the
     * fragment's index among its siblings and feeds parameter naming.
     */
    private abstract class ConditionFragment {
        // returns true when only the implied fragment was rendered
        abstract boolean render(StringBuilder hql, QueryContext context, QueryParameters queryParameters, int pos);
    }

    /**
     * Compares one attribute with the condition value; its operand text, translator and parameter
     * type are fixed at construction, and only the value is read per render.
     */
    private class SimpleConditionFragment extends ConditionFragment {
        private final String leftOperand;
        private final String ctxParam;
        private final Class<?> parameterType;
        private final PredicateTranslator predicateTranslator;
        private final boolean unaryPredicate;

        SimpleConditionFragment(final QueryNode queryNode, String classAlias) {
            // A non-empty classAlias (the join alias inside a sub-select) replaces the node's own
            // alias.
            final String tempLeftOperand = Strings2.defaultIfEmpty(classAlias, queryNode.classAlias) + '.' + queryNode.name;
            // Aggregated attributes get their operand wrapped by the aggregate's translator, so
            // the predicate compares the aggregate result.
            if (queryNode.aggregateOp != null) {
                final StringBuilder sb = new StringBuilder();
                Translators.getTranslator(queryNode.aggregateOp).apply(sb, tempLeftOperand);
                leftOperand = sb.toString();
            } else {
                this.leftOperand = tempLeftOperand;
            }
            PredicateTranslator translator = PredicateTranslator.get(
                condition.getPredicate(),
                condition.getBooleanOperator(),
                condition.isIgnoreCase());
            // Encryption wrapping happens only when the attribute has a crypt algorithm and the
            // condition asks for auto-encryption; otherwise the plain translator is kept.
            if( queryNode.attribute.getCryptAlgorithm()!=null && condition.isAutoEncrypt() ) {
                translator = PredicateTranslator.getCryptedInstance(translator, queryNode.attribute.getCryptAlgorithm());
            }
            this.predicateTranslator = translator;
            // Enum attributes take their Java type from the attribute model, every other type from
            // the node's Type.
            this.parameterType = queryNode.type == Type.ENUM ? queryNode.attribute.getJavaType() : queryNode.type.javaType;
            this.ctxParam = condition.getId();
            this.unaryPredicate = condition.getPredicate().unary;
        }

        @Override
        boolean render(StringBuilder hql, QueryContext context, QueryParameters queryParameters, int pos) {
            // Unary predicates render with no parameter name, bind no value and never fall back to
            // the implied fragment.
            if (unaryPredicate) {
                predicateTranslator.render(hql, leftOperand, null, parameterType);
                return false;
            }
            Object ctxValue = context.get(ctxParam);
            // A context value that is null, a zero-length array or the empty string falls back to
            // the condition's own value.
            if (isNullOrEmptyArray(ctxValue) || ("".equals(ctxValue))) {
                ctxValue = condition.getValue();
            }

            Object[] values = ValueConverter.asObjectArray(ctxValue);
            // Only a non-required condition with no value becomes the implied placeholder; a
            // required one still renders and binds a value computed from null.
            if (!required && isNullOrEmptyArray(values)) {
                hql.append(impliedFragment);
                return true ;
            } else {
                // Position 0 keeps the base name; later positions get a suffix, so sibling
                // fragments bind distinct names.
                String hqlParamName = getParamName(parameter, pos);
                if( (values==null || values.length==0) ) {
                    predicateTranslator.render(hql, leftOperand, hqlParamName, parameterType);
                    queryParameters.setValue(hqlParamName, predicateTranslator.computeValue(null, parameterType), required);
                } else if (values.length == 1) {
                    predicateTranslator.render(hql, leftOperand, hqlParamName, parameterType);
                    queryParameters.setValue(hqlParamName, predicateTranslator.computeValue(values[0], parameterType), required);
                } else if (!predicateTranslator.isMultiValueSupported()) {
                    hql.append('(');
                    for (int i = 0; i < values.length; i++) {
                        String vParam = getParamName(hqlParamName, i);
                        predicateTranslator.render(hql, leftOperand, vParam, parameterType);
                        queryParameters.setValue(vParam, predicateTranslator.computeValue(values[i], parameterType), required);
                        if (i < values.length - 1) {
                            hql.append(')').append(condition.getBooleanOperator().operator).append('(');
                        }
                    }
                    hql.append(')');
                } else if (maxInCard > 0 && values.length > maxInCard) {
                    // Ceiling division: 25 values with maxInCard 10 give (24 / 10) + 1 = 3 chunks,
                    // covering positions 0–10, 10–20 and 20–30.
                    int subIncount = (values.length - 1) / maxInCard + 1;
                    // EQUAL chunks are OR-ed so a match in any chunk counts; every other predicate
                    // AND-s its chunks.
                    BooleanOperator booleanOperator = Predicate.EQUAL == condition.getPredicate() ? BooleanOperator.OR
                        : BooleanOperator.AND;
                    hql.append('(');
                    for (int i = 0; i < subIncount; i++) {
                        // Chunk names are built from hqlParamName, so each attribute of the
                        // condition binds its own chunks.
                        String subParam = hqlParamName + '_' + i + '_';
                        hql.append('(');
                        predicateTranslator.render(hql, leftOperand, subParam, parameterType);
                        hql.append(')');
                        if (i < subIncount - 1) {
                            hql.append(booleanOperator.operator);
                        }
                        Object subCondValue = predicateTranslator.computeValue(Arrays.subarray(values,
                            i * maxInCard,
                            (i + 1) * maxInCard), parameterType);
                        queryParameters.setValue(subParam, subCondValue, required);
                    }
                    hql.append(')');
                } else {
                    predicateTranslator.render(hql, leftOperand, hqlParamName, parameterType);
                    queryParameters.setValue(hqlParamName, predicateTranslator.computeValue(values, parameterType), required);
                }
            }
            return false;
        }
    }

    /**
     * Renders "key IN (select key from class joins where ... group by key having ...)" so
     * conditions on a path join are evaluated in a sub-query correlated by the main class key.
     */
    private class SubSelectConditionFragment extends ConditionFragment {
        private final String openSubQuery;
        private final String closeSubQuery;
        private final String keySubSelect;
        private final List<ConditionFragment> subConditions = new ArrayList<ConditionFragment>();
        private final List<ConditionFragment> havingSubConditions = new ArrayList<ConditionFragment>();

        /**
         * Everything up to the end of the FROM clause is built once here; only the WHERE and
         * HAVING parts depend on the context and are rendered per call.
         */
        SubSelectConditionFragment(Path path, List<QueryNode> queryNodes, ClassModel classModel,
                DomainModel domain, AliasProvider aliasProvider, int pos) {
            StringBuilder hql = new StringBuilder();

            int keyAttSize = classModel.getKeyAttributeIds().size();
            
            KeyConcatFunction keyConcatFunction= null;
            // key of the main class, left operand of the IN
            if(keyAttSize>1){
                keyConcatFunction = new KeyConcatFunction(classModel,condition.getConcatSeparator());
                keyConcatFunction.render(hql, aliasProvider.getAlias(classModel.getId()), "");
            } else {
                AttributeModel attribute = domain.getAttributeModel(classModel.getKeyAttributeIds().get(0));
                hql.append(aliasProvider.getAlias(classModel.getId())).append('.').append(attribute.getPropertyName());
            }

            Translators.Translator inTx = Translators.getTranslator(Predicate.IN);
            // The scope id combines condition id and position, so each sub-select of this
            // condition gets its own alias scope; the finally block restores the outer scope even
            // when building fails.
            aliasProvider.enterSubCondition(condition.getId() + '_' + pos);
            try {
                hql.append(' ').append(inTx.getHeader());
                // SELECT select
                hql.append("select "); 
                int size = hql.length();
                // This key lookup runs after entering the sub-condition scope, so its alias comes
                // from that scope, unlike the outer left operand built above.
                if(keyConcatFunction!=null){
                    keyConcatFunction.render(hql, aliasProvider.getAlias(classModel.getId()), "");
                } else {
                    AttributeModel attribute = domain.getAttributeModel(classModel.getKeyAttributeIds().get(0));
                    hql.append(aliasProvider.getAlias(classModel.getId())).append('.').append(attribute.getPropertyName());
                }
                // The select expression is kept for the GROUP BY clause that HAVING conditions
                // need.
                keySubSelect = hql.substring(size);
                
                // FROM CLAUSE
                hql.append("\nfrom ");
                hql.append(classModel.getLogicClassName()).append(' ').append(aliasProvider.getAlias(classModel.getId()));
                // The alias returned for the end of the path becomes the left-operand alias of
                // every nested fragment.
                String externalAlias = ClassJoiner.computePathJoins(hql, classModel.getId(), path, domain, aliasProvider);

                openSubQuery = hql.toString();
                
                // WHERE CLAUSE
                for (QueryNode queryNode : queryNodes) {
                    // Aggregated nodes must go into HAVING, since aggregates cannot appear in
                    // WHERE.
                    if (queryNode.aggregateOp != null) {
                        havingSubConditions.add(new SimpleConditionFragment(queryNode, externalAlias));
                    } else {
                        subConditions.add(new SimpleConditionFragment(queryNode, externalAlias));
                    }
                }
            } finally {
                aliasProvider.exitSubCondition();
            }
            closeSubQuery = inTx.getFooter();
        }

        @Override
        boolean render(StringBuilder hql, QueryContext context, QueryParameters queryParameters, int pos) {
            hql.append(openSubQuery);
            // One counter covers both the WHERE and the HAVING fragments, so no two of them share
            // a parameter name.
            int subSelectIndex = 0;  
            // WHERE
            if (!subConditions.isEmpty()) {
                hql.append("\nwhere (");
                Iterator<ConditionFragment> iterator = subConditions.iterator();
                while (iterator.hasNext()) {
                    iterator.next().render(hql, context, queryParameters, subSelectIndex++);                    
                    if (iterator.hasNext()) {
                        hql.append(')').append(BooleanOperator.OR.operator).append('(');
                    }
                }
                hql.append(')');
            }
            // GROUP BY, HAVING
            if (!havingSubConditions.isEmpty()) {
                hql.append("\ngroup by ").append(keySubSelect);

                hql.append("\nhaving (");
                Iterator<ConditionFragment> iterator = havingSubConditions.iterator();
                while (iterator.hasNext()) {
                    iterator.next().render(hql, context, queryParameters, subSelectIndex++);
                    if (iterator.hasNext()) {
                        hql.append(')').append(BooleanOperator.OR.operator).append('(');
                    }
                }
                hql.append(')');
            }
            hql.append(closeSubQuery);
            
            // Always false: a sub-select is rendered in full even when its inner fragments fall
            // back to implied placeholders.
            return false;
        }
    }

    private final String parameter;
    private final AttributeCondition condition;
    private final boolean required;
    /**
     * Maximum number of values bound to one multi-value parameter, as reported by the data source.
     */
    private final int maxInCard;
    /**
     * Set only when the condition is not required.
     */
    private String impliedFragment;
    private List<String> parameterIds;
    private List<ConditionFragment> fragments = new ArrayList<ConditionFragment>();

    public HqlAttributeCondition(String parameter,
            AttributeCondition condition,ImpliedOperator impliedOperator, 
            Set<Path> paths , AliasProvider aliasProvider,DomainModel domain,
            HibernateDataSource dataSource)
            throws DataException {
        super(impliedOperator, domain, aliasProvider);
        this.parameter = parameter;
        this.condition = condition;
        Selector selector = condition.getSelector();
        ClassModel mainClass = domain.getClassModel(selector.getDataBinding());
        this.maxInCard = dataSource.getMaxInCardinality();
        // An implied operator forces the condition to be optional, whatever the condition says.
        required = impliedOperator == null ? condition.isRequired() : false;
        if (!required) {
            impliedFragment = computeImpliedFragment(condition.getSelector(),impliedOperator);
            
        }
        parameterIds = new ArrayList<String>();
        parameterIds.add(condition.getId());
        Multimap<Path,QueryNode> queries=ArrayListMultimap.create();
        for (String attribute :condition.getAttributes()) {
            QueryNode queryNode = QueryNode.createNew(attribute, domain, mainClass, aliasProvider);
                        
            // Attributes on a path that is not in the given set need a sub-select; nodes sharing a
            // path are grouped into one sub-select.
            if(queryNode.path!=null && !paths.contains(queryNode.path)){
                queries.put(queryNode.path,queryNode);
            } else {
                // The flag only accumulates, so a single aggregated direct attribute marks the
                // whole condition as a HAVING condition.
                setHavingCondition(queryNode.aggregateOp!=null);
                fragments.add(new SimpleConditionFragment(queryNode, null));
            }            
        }
        int pos = 0;
        for(Path path : queries.keySet()){
            List<QueryNode> queryNodes = (List<QueryNode>) queries.get(path);
            fragments.add(new SubSelectConditionFragment(path, queryNodes, mainClass, domain,aliasProvider, pos++));
        }
    }

    @Override
    public boolean computeConditionFragment(StringBuilder hql, QueryContext context, QueryParameters queryParameters) {
        // The result stays true only if every fragment rendered just its implied placeholder.
        boolean allImplied = true;
        int index = 0;
        hql.append('(');
        Iterator<ConditionFragment> iterator = fragments.iterator();
        while( iterator.hasNext() ) {
            // The non-short-circuit &= makes every fragment render even after one returns false.
            allImplied &= iterator.next().render(hql, context, queryParameters, index++);
            if( iterator.hasNext() ) {
                hql.append(')').append(BooleanOperator.OR.operator).append('(');
            }
        }
        hql.append(')');
        return allImplied;
    }
    
    private static String getParamName(String paramName, int pos) {
        if( pos>0 ) {
            return paramName + '_' + pos + '_';
        } else {
            return paramName;
        }
    }


    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public String toString() {
        return condition.toString();
    }
}
