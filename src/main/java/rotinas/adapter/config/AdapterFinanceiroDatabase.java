package rotinas.adapter.config;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * A SessionFactory do banco da rotina, criada uma vez com as propriedades hibernate.* das
 * configurações.
 */
public class AdapterFinanceiroDatabase {

	private static SessionFactory sessionFactory;

	public static synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null)
			sessionFactory = new Configuration()
					.addProperties(Configuracoes.getInstance().getPropriedades())
					// FinanceiroDao numera os parâmetros "?" a partir de 0
					.setProperty("hibernate.query.sql.jdbc_style_params_base", "true")
					.buildSessionFactory();
		return sessionFactory;
	}

	public static synchronized void shutdown() {
		if (sessionFactory != null)
			sessionFactory.close();
		sessionFactory = null;
	}
}
