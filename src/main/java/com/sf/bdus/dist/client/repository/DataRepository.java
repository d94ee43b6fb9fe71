package com.sf.bdus.dist.client.repository;

import com.sf.bdus.dist.common.context.DataContext;

import java.io.IOException;
import java.util.Iterator;

/**
 * 数据仓库<br>
 * 接收BDUS推送的数据时，使用本接口保存多条数据
 * 
 * 
 */
public interface DataRepository<T> {

	/**
	 * 保存多条数据
	 * 
	 * @param dataIterator 数据迭代器
	 * @param dataContext 数据上下文
	 * @throws IOException
	 */
	public void save(Iterator<T> dataIterator, DataContext dataContext) throws IOException ;
	
	
}
