/*
 * Reads and updates the SAP integration state of cancelled notes in the financial database through
 * Hibernate native SQL. Every method opens its own session from the AdapterFinanceiroDatabase
 * session factory and closes it in finally, so no session or transaction is shared between calls.
 * The update and log-insert methods each run one statement in their own transaction, roll back on
 * failure and rethrow as AdapterErrorException.
 */
package rotinas.adapter.dao;

import adapter.exceptions.AdapterErrorException;

import java.util.List;
import java.util.Map;

import javax.persistence.NoResultException;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;

import rotinas.adapter.config.AdapterFinanceiroDatabase;

public class FinanceiroDao {

	/**
	 * Builds the query from a fixed base filter, which keeps cancelled, integrated notes whose
	 * billing rows are integrated and cancelled, plus one extra filter chosen by tipoIntegracao.
	 * DISTINCT collapses the per-item join rows to one row per note and SAP document pair. A null
	 * tipoIntegracao throws NullPointerException, because equals is called on it.
	 */
	public List<Map<String, Object>> findNotasCanceladasIntegracao(String tipoIntegracao, String idsNotas) {
		Session session = null;
		try {

			StringBuilder sql = new StringBuilder();

			sql.append(" SELECT DISTINCT nt.IDNota, fm.IDDocumentoSap ");
			sql.append(" FROM TB_Nota nt ");
			sql.append(" INNER JOIN TB_ItemNota itn ON nt.IDNota = itn.IDNota ");
			sql.append(" INNER JOIN TB_FaturamentoMes fm ON itn.IDItemNota = fm.IDItemNota ");
			sql.append(" WHERE nt.IsCancelamentoIntegradoSAP IN ('E', 'N') ");
			sql.append(" AND nt.DataCancelamento IS NOT NULL AND nt.IDUsuarioCancelamento IS NOT NULL ");
			sql.append(" AND nt.IsIntegrado = 'S' AND fm.IsIntegrado = 'S' AND fm.IsCancelado = 1 ");

			// "1" keeps only status 'N', "2" only 'E', and "3" filters by explicit ids. Any other
			// value falls back to 'N'.
			if (tipoIntegracao.equals("0")) { sql.append(" AND nt.IsCancelamentoIntegradoSAP IN ('E', 'N') ");
			}
			else if(tipoIntegracao.equals("1")) { sql.append(" AND nt.IsCancelamentoIntegradoSAP = 'N' ");
			}
			else if (tipoIntegracao.equals("2")) { sql.append(" AND nt.IsCancelamentoIntegradoSAP = 'E' ");
			}

			else if (tipoIntegracao.equals("3")) {
				// only numeric ids from the comma-separated list go into the query
				StringBuilder ids = new StringBuilder();
				if (idsNotas != null) {
					for (String id : idsNotas.split(",")) {
						String valor = id.trim();
						// Each token is trimmed and must be all digits, so "12, x,7" yields "12,
						// 7" and empty tokens are dropped.
						if (valor.matches("\\d+")) {
							if (ids.length() > 0) {
								ids.append(", ");
							}
							ids.append(valor);
						}
					}
				}
				// With no valid id the clause becomes IN (NULL), which matches no row because a
				// comparison with NULL is never true.
				sql.append(" AND nt.IDNota IN (" + (ids.length() > 0 ? ids.toString() : "NULL") + ") ");
			}

			else { sql.append(" AND nt.IsCancelamentoIntegradoSAP = 'N' ");
			}

			session = AdapterFinanceiroDatabase.getSessionFactory().openSession();
			Query q = session.createSQLQuery(sql.toString());
			// Each row comes back as a map from column alias to value instead of an entity.
			q.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);

			List<Map<String, Object>> mapList = q.list();

			return mapList;
		} catch (NoResultException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (session != null)
				session.close();
		}
	}

	public void updateNotasStatusIntegracao(Long IDNota, String IsCancelamentoIntegradoSAP) {
		Session session = null;
		try {
			final String sql = "UPDATE TB_Nota nt SET nt.IsCancelamentoIntegradoSAP = :IsCancelamentoIntegradoSAP WHERE nt.IDNota = :IDNota";
			session = AdapterFinanceiroDatabase.getSessionFactory().openSession();
			Query q = session.createSQLQuery(sql);
			q.setParameter("IDNota", IDNota);
			q.setParameter("IsCancelamentoIntegradoSAP", IsCancelamentoIntegradoSAP);
			// The transaction starts after both parameters are bound. If the update fails, the
			// active transaction is rolled back before wrapping.
			session.beginTransaction();
			q.executeUpdate();
			session.getTransaction().commit();
		} catch (Exception e) {
			e.printStackTrace();
			if (session != null && session.getTransaction().isActive())
				session.getTransaction().rollback();
			throw new AdapterErrorException("Erro ao atualizar o Status do da Integracao de Nota cancelada com o SAP.",
					e);
		} finally {
			if (session != null)
				session.close();
		}
	}

	public void insereLogIntegracaoNota(String acao, String tipoAcao, Long IDNota, Long idUsuario) {
		Session session = null;
		try {
			// The four positional placeholders take parameters 0 to 3 in order, and the database
			// fills DataLog with NOW().
			final String sql = "INSERT INTO TB_LogIntegracaoNota (Acao, TipoAcao, DataLog, IDNota, IDUsuario) VALUES (?, ?, NOW(), ?, ?)";
			session = AdapterFinanceiroDatabase.getSessionFactory().openSession();
			session.beginTransaction();
			Query q = session.createSQLQuery(sql);
			q.setParameter(0, acao);
			q.setParameter(1, tipoAcao);
			q.setParameter(2, IDNota);
			q.setParameter(3, idUsuario);
			q.executeUpdate();
			session.getTransaction().commit();
		} catch (Exception e) {
			if (session != null && session.getTransaction().isActive())
				session.getTransaction().rollback();
			throw new AdapterErrorException("Erro ao registrar o Log de integracao de Nota com o SAP", e);
		} finally {
			if (session != null)
				session.close();
		}
	}
	
	public String getConfiguracaoByChave(String chave) throws Exception {
		// The session is opened outside the try, so a failure to open it propagates with nothing
		// to close.
		Session session = AdapterFinanceiroDatabase.getSessionFactory().openSession();
		try {
			String sql = "SELECT ValorConfiguracao FROM TB_Configuracoes WHERE ChaveConfiguracao = :chave";
			Query q = session.createSQLQuery(sql);
			q.setParameter("chave", chave);
			// uniqueResult gives null when no row has the key and throws when more than one does.
			String resultado = (String) q.uniqueResult();
			return resultado;
		} finally {
			session.close();
		}
	}
}
