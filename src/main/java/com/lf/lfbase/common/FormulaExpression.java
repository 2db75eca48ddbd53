/*
 * Parses one term of a report formula and computes its value. A term in braces refers to other
 * report items, either a single code or a range "start-end", and is summed from values already
 * held in the FormulaContext. A term in brackets names a subject code plus an optional operation
 * code, and becomes an SQL template. evaluate fills that template's ?yyyy, ?mm and ?dd
 * placeholders from the context before it queries. A leading minus sets sign to -1, which
 * multiplies either the sum or the selected column. Format errors throw LFException with a message
 * describing the expected form.
 */
package com.lf.lfbase.common;

import com.lf.lfbase.report.FinancialReportManager;
import com.lf.lfbase.report.FormulaContext;
import com.lf.lfbase.db.QueryUtil;
import com.lf.lfbase.util.TextUtils;
import com.lf.lfbase.service.LFException;

import java.util.StringTokenizer;

public class FormulaExpression {
    public String expression;
    public String sql;
    public int    sign;            		//符号 +1 或 -1
    public String[] itemCodes = null;		//引用的项目编码
    /**
     * True for brace terms; decides which path evaluate takes.
     */
    public boolean compound;
    public FormulaContext context;
    public FormulaExpression(){
    }

    /**
     * The brace path is taken when "{" appears anywhere and "}" appears after position 0;
     * otherwise the bracket path is taken. context is assigned before parsing because
     * parseItemExpr looks items up in it.
     */
    public FormulaExpression(String pExpr,FormulaContext pContext,String pShortName) throws LFException{
        sign = 1;
        if((pExpr.indexOf("{")>=0) && (pExpr.indexOf("}")>0)){
            compound = true;
            context = pContext;
            parseItemExpr(pExpr);
        }else{
            compound = false;
            context = pContext;
            parseAccountExpr(pExpr);
        }
    }

    //解析科目表达式
    public void parseAccountExpr(String pExpr) throws LFException{
        expression = pExpr.trim();
        //科目表达式开始格式检查
        if(expression.indexOf("+[")==0 || expression.indexOf("[")==0 || expression.indexOf("-[")==0){       //必须以"+[，[，-["开始
        }else{
            throw new LFException("表达式："+expression+" 的开始格式不对,应该是“+[，[，-[”中的一种!");
        }

        //科目表达式结束格式检查
        if(expression.lastIndexOf("]")==expression.length()-1){
        }else{
            throw new LFException("表达式："+expression+" 的结束格式不对，应该是以“]”结束!");
        }

        //提取参数 ncye.qcye.jfje.dfje.qmye科目编号
        int i=0;
        // Only a leading "-" changes the sign; a leading "+" or "[" keeps sign at 1.
        if(expression.indexOf("-")==0){
            sign=-1;
        }
        // The text between the first "[" and the final "]" is split on spaces. The first token
        // must equal one of FinancialReportManager.getSubjectCodes() (case-insensitive), found by
        // a linear search in which reaching the array length means no match.
        String tParameters = expression.substring(expression.indexOf("[")+1,expression.length()-1);
        String tParaCode = "";
        StringTokenizer st = new StringTokenizer(tParameters," ");
        String tPara;
        while (st.hasMoreElements()){
            tPara=(String)st.nextElement();
            tPara = tPara.trim();
            if(i==0){		//第一个参数是科目编号
                tParaCode = tPara;
                //科目表达式中的科目编号检查
                int j=0;
                while(j<FinancialReportManager.getSubjectCodes().length && !FinancialReportManager.getSubjectCodes()[j].equalsIgnoreCase(tParaCode)){
                    j++;
                }
                if(j==FinancialReportManager.getSubjectCodes().length){
                    throw new LFException("表达式："+expression+" 中的科目编号："+tParaCode+" 不正确！");
                }
                i++;
            }else{		//其他参数是操作码
                // Each later token overwrites sql, so with several operation tokens only the last
                // one counts. Example: "-[1001 qmye]" gives sign -1 and "select -1*qmye from
                // view_cw_kmhzz where nd='?yyyy' and yf='?mm' and kmbh = '1001'". ncye reads month
                // 01 with a kmbh prefix match; the other codes use an exact kmbh for the given
                // month.
                if(tPara.equalsIgnoreCase("ncye")){
                    sql = "select "+sign+"*sum(ye) from cw_kmmxz where jllx='1' and nd='?yyyy' and yf='01' and kmbh like '"+tParaCode+"%'";
                }
                else if(tPara.equalsIgnoreCase("qcye")){
                    sql = "select "+sign+"*qcye from view_cw_kmhzz where  nd='?yyyy' and yf='?mm' and kmbh = '"+tParaCode+"'";
                }
                else if(tPara.equalsIgnoreCase("jfje")){
                    sql = "select "+sign+"*jfje from view_cw_kmhzz where  nd='?yyyy' and yf='?mm' and kmbh = '"+tParaCode+"'";
                }
                else if(tPara.equalsIgnoreCase("dfje")){
                    sql = "select "+sign+"*dfje from view_cw_kmhzz where  nd='?yyyy' and yf='?mm' and kmbh = '"+tParaCode+"'";
                }
                else if(tPara.equalsIgnoreCase("qmye")){
                    sql = "select "+sign+"*qmye from view_cw_kmhzz where  nd='?yyyy' and yf='?mm' and kmbh = '"+tParaCode+"'";
                }
                else{
                    throw new LFException("表达式："+expression+" 的参数不对，请使用（ncye,qcye,jfje,dfje,qmye）中的一种！");
                }
                i++;
            }
        }
        // i is 1 when only the subject code was given, which selects the jllx='3' prefix query. If
        // the brackets hold no tokens, i stays 0 and sql is not set here.
        if(i==1){         //没有操作码，默认为余额
            sql = "select "+sign+"*ye from cw_kmmxz where jllx='3' and nd='?yyyy' and yf='?mm' and kmbh like '"+tParaCode+"%'";
        }
    }

    //解析项目引用表达式
    public void parseItemExpr(String pExpr) throws LFException{
        expression = pExpr.trim();
        //开始格式检查
        if(expression.indexOf("+{")==0 || expression.indexOf("{")==0 || expression.indexOf("-{")==0){       //必须以"+{，{，-{"开始
        }else{
            throw new LFException("表达式："+expression+" 的开始格式不对,应该是“+{，{，-{”中的一种!");
        }

        //结束格式检查
        if(expression.lastIndexOf("}")==expression.length()-1){
        }else{
            throw new LFException("表达式："+expression+" 的结束格式不对，应该是以“}”结束!");
        }

        //检查负号
        if(expression.indexOf("-")==0){
            sign=-1;
        }

        // A "-" inside the braces marks a range, e.g. "{A01-A05}"; without one, the whole text is
        // a single item code.
        String tParameters = expression.substring(expression.indexOf("{")+1,expression.length()-1);
        int i = tParameters.indexOf("-");
        String tStart;
        String tEnd;

        if(i<0){
            if(context.findItemIndex(tParameters)>=0){
                // An item that is itself compound is rejected, so brace terms cannot nest other
                // brace formulas.
                if(!context.isCompound(tParameters)){			//如果不是公式型的，加入引用项目列表
                    itemCodes = new String[1];
                    itemCodes[0] = tParameters;
                }else{
                    throw new LFException("表达式："+expression+" 的是合计型的，不能嵌套使用,{}中的项目: "+tParameters+" 不能引用，请引用该项目的原始计算公式。");
                }
            }else{
                throw new LFException("表达式："+expression+" 的格式不对,{}中的项目: "+tParameters+" 不是正确的项目编号");
            }
        }else{
            tStart = tParameters.substring(0,tParameters.indexOf("-"));
            tEnd = tParameters.substring(tParameters.indexOf("-")+1);
            if(context.findItemIndex(tStart)<0){
                throw new LFException("表达式："+expression+" 的格式不对,{}中的项目: "+tStart+" 不是正确的项目编号");
            }
            if(context.findItemIndex(tEnd)<0){
                throw new LFException("表达式："+expression+" 的格式不对,{}中的项目: "+tEnd+" 不是正确的项目编号");
            }

            //查找引用项目列表
            i=0;
            // tCodes is sized to hold every item; only the first i slots are then copied into
            // itemCodes. Membership uses case-insensitive string order rather than position in
            // items, so for A01-A05 the code "A03x" is included ("3" < "5"). A single compound
            // item anywhere in the range aborts the whole parse.
            String[] tCodes = new String[context.items.length];
            for(int j=0;j<context.items.length;j++){
                if(context.items[j].compareToIgnoreCase(tStart)>=0 &&
                        context.items[j].compareToIgnoreCase(tEnd)<=0){

                    if(!context.isCompound(context.items[j])){		        //如果不是公式型的，加入引用项目列表
                        tCodes[i] = context.items[j];
                        i++;
                    }else{
                        throw new LFException("表达式："+expression+" 的范围指定的项目: "+context.items[j]+" 是合计型的，不能嵌套使用，请引用该项目的原始计算公式。");
                    }
                }
            }
            itemCodes = new String[i];
            for(int j=0;j<i;j++){
                itemCodes[j]=tCodes[j];
            }
            return;
        }
    }


    /**
     * On the compound path each referenced code must have a Double in context.values. The result
     * is String.valueOf of the double sum, e.g. "12.5", or "0.0" when the range matched nothing.
     */
    public String evaluate(){
        if(this.compound){                               //如果是公式型的，从相关项目中取
            double ld = 0;
            for(int i=0;i<itemCodes.length;i++){
                ld += this.sign * ((Double)this.context.values.get(itemCodes[i])).doubleValue();
            }
            return String.valueOf(ld);
        }else{
            // The substitution is written back into the sql field, so later calls start from text
            // whose placeholders are already filled.
            sql = TextUtils.replaceAllOccurrences(sql,"?yyyy",this.context.year);
            sql = TextUtils.replaceAllOccurrences(sql,"?mm",context.month);
            sql = TextUtils.replaceAllOccurrences(sql,"?dd",context.day);
            String[] tValue = QueryUtil.query(sql);
            // Only the first returned cell is used; a null, empty or blank result gives "0".
            if(tValue != null && tValue.length>0 && TextUtils.isBlank(tValue[0])==false){
                return tValue[0];
            }else{
                return "0";
            }
        }
    }
}
