package rotinas.adapter.dao;

public class ComercialDao {

	/**
	 * As configurações comerciais ficam em TB_Configuracoes, no mesmo banco da rotina.
	 */
	public String getConfiguracaoComercialByChave(String chave) throws Exception {
		return new FinanceiroDao().getConfiguracaoByChave(chave);
	}
}
