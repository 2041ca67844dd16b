package rotinas.adapter.dao;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;

import rotinas.adapter.config.AdapterFinanceiroDatabase;

public class AdapterDao {

	/**
	 * URL, Porta, Login e Senha (os bytes gravados por AES_ENCRYPT) do servidor de integração do
	 * SAP; um mapa vazio quando não há servidor cadastrado.
	 */
	public Map<String, Object> getServidorIntegracaoSap() {
		Session session = AdapterFinanceiroDatabase.getSessionFactory().openSession();
		try {
			Query q = session.createSQLQuery("SELECT URL, Porta, Login, Senha FROM TB_ServidorIntegracaoSap");
			q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
			q.setMaxResults(1);
			Map<String, Object> servidor = (Map<String, Object>) q.uniqueResult();
			return servidor != null ? servidor : new HashMap<>();
		} finally {
			session.close();
		}
	}

	public String getConfiguracaoByChave(String chave) throws Exception {
		return new FinanceiroDao().getConfiguracaoByChave(chave);
	}
}
