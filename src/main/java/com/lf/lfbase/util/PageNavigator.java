/*
 * Holds paging state for a list query and renders it as an HTML navigation bar. Callers set
 * pageSize, rowsPerUnit, currentPage and totalRows, then call toHtml. toHtml computes the page
 * count and emits first and previous-group links, the current group of up to ten page numbers,
 * next-group and last links, and a drop-down of pages around the current one. Each link and the
 * drop-down call a client-side go_list_page function with totalRows and the target page.
 */
package com.lf.lfbase.util;

public final class PageNavigator {
    //每页记录数
    public int pageSize;
    public int rowsPerUnit;
    //当前页
    public int currentPage;
    //本次查询出的总记录数
    public int totalRows;
    public Object[] items;
    public int startPage;
    public String queryString;

	public PageNavigator() {
		pageSize = 20;
		rowsPerUnit = 1;
		currentPage = 1;
		totalRows = 0;
		items = null;
		startPage=1;
		queryString="";
	}



	/*
	 ** 转换成HTML
	 */
	public final String toHtml() {
		//总页数
		int totalCount = (int)Math.ceil((double)totalRows / (pageSize * rowsPerUnit));
		// The page count divides totalRows by pageSize*rowsPerUnit and rounds up. For example, 205
		// rows at 20 per page with one row per unit gives ceil(10.25) = 11 pages.
		String mystr = "";
		
		// Zero or one page produces an empty string, so no bar is shown.
		if (totalCount <= 1) return "";  //只有一页不显示导航条
		
		//pagecount为当前页所在的10页分组序号
		int pagecount = (currentPage - 1) / 10;
		mystr = mystr + "<div class='x_page_nav_div'>   ";
		
		//显示 首页 上N页等
		if(currentPage<=10){
			// On the first group (pages 1-10) the first and previous labels are plain text.
			// Otherwise << jumps to pagecount*10, the last page of the previous group: page 23
			// gives pagecount 2, so << goes to page 20.
			mystr=mystr+"首页 &lt;&lt; ";
		}else{
			mystr=mystr+"<a href='#' onclick=\"go_list_page('"+String.valueOf(totalRows)+"','1')\"  class='x_page_nav_link'>首页</a>  <a href='#' onclick=\"go_list_page('"+String.valueOf(totalRows)+"','"+String.valueOf(pagecount*10)+"')\" class='x_page_nav_link'>&lt;&lt;</a>";
		}
		//显示 10条记录导航条，第一条记录与当前导航记录的关系为 pagecount*10+1
		for(int k=pagecount*10+1;k<=pagecount*10+10 && k<=totalCount;k++){
			if(k==currentPage){
				mystr=mystr+"&nbsp;&nbsp;<font class=\"x_page_nav_current\"><strong>"+String.valueOf(k)+"</strong></font> ";
			}else{	           		
				// After this loop, >> jumps to pagecount*10+11, the first page of the next group,
				// and the last link goes to totalCount. Both are shown as plain text when the
				// current group already reaches the last page.
				mystr=mystr+"&nbsp;&nbsp;<a href='#' onclick=\"go_list_page('"+String.valueOf(totalRows)+"','"+String.valueOf(k)+   "')\"  class='x_page_nav_link'>"+String.valueOf(k)+"</a> ";
			}
		}
		//显示 下N页 尾页等
		if(pagecount*10+10>=totalCount)
			mystr=mystr+"&gt;&gt;  尾页 ";
		else
			mystr=mystr+"<a href='#' onclick=\"go_list_page('"+String.valueOf(totalRows)+"','"+String.valueOf((pagecount*10+11))+"')\"  class='x_page_nav_link'>&gt;&gt;</a> <a href='#' onclick=\"go_list_page('"+String.valueOf(totalRows)+"','"+String.valueOf(totalCount)+"')\"  class='x_page_nav_link'>尾页</a>  ";
		 //page combobox
        mystr=mystr+"<select name='listPage' onchange=\"go_list_page('"+String.valueOf(totalRows)+"',this.options[this.selectedIndex].value)\" >\r\n";
        //最多 显示焦点前后的25共50页记录
        if(totalCount<=50){
           // With at most 50 pages, every page is an option.
           for(int f=1;f<=totalCount;f++){ 
             mystr=mystr+"<option value='"+String.valueOf(f)+"' "+((f==currentPage)?"selected":"")+">第 "+String.valueOf(f)+" 页</option>";
           }
        }else{
    	   //焦点靠前时从第1页显示到焦点后24页
    	   if(currentPage<=25){
    		   // Near the start, the options run from page 1 to currentPage+24. With more than 50
    		   // pages that end never passes totalCount, so page 10 lists pages 1-34.
    		   for(int f=1;f<=currentPage+24;f++){
                  mystr=mystr+"<option value='"+String.valueOf(f)+"' "+((f==currentPage)?"selected":"")+">第 "+String.valueOf(f)+" 页</option>";
              }
    	    //显示焦点前后各25页
    	   }else if((currentPage+25)<=totalCount){
    		   // In the middle, the options are the 51 pages centred on the current one: page 40
    		   // of 100 lists pages 15-65.
    		   for(int f=currentPage-25;f<=currentPage+25;f++){
                  mystr=mystr+"<option value='"+String.valueOf(f)+"' "+((f==currentPage)?"selected":"")+">第 "+String.valueOf(f)+" 页</option>";
               }
    		// 焦点靠近末尾时显示焦点前25页至尾页
    	   }else{
              // Near the end, the options run from 25 pages back to the last page: page 90 of 100
              // lists pages 65-100.
              for(int f=currentPage-25;f<=totalCount;f++){
                 mystr=mystr+"<option value='"+String.valueOf(f)+"' "+((f==currentPage)?"selected":"")+">第 "+String.valueOf(f)+" 页</option>";
              }
           }
        }

		mystr=mystr+"</select>\r\n";
		mystr=mystr+"&nbsp;&nbsp;&nbsp;&nbsp;第 "+String.valueOf(currentPage)+" 页/共 "+String.valueOf(totalCount)+" 页";
		mystr=mystr+"</div>";
		return mystr;
	}

	
}
