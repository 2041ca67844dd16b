-- Dados de exemplo da rotina IntegracaoSapCancelamentosNFs.
INSERT INTO TB_Configuracoes (ChaveConfiguracao, ValorConfiguracao) VALUES
	('INTEGRA_CANCELAMENTO_NOTA_SAP', '1'),
	('TEMPO_LIMITE_REQUISICAO_INTEGRACAO', '30'),
	('ID_USUARIO_TAREFAS_AUTOMATICAS', '1');

-- O stand-in do SAP em stubs/, iniciado na porta 8089 com o login sap e a senha senhaSap;
-- a chave é a criptografia.chave de configuracoes.properties
INSERT INTO TB_ServidorIntegracaoSap (URL, Porta, Login, Senha) VALUES
	('http://localhost', 8089, 'sap', AES_ENCRYPT('senhaSap', 'chaveRotinas2026'));

-- Canceladas: 7 e 13 nunca integradas (N), 12 com erro (E); a 15 não foi cancelada
INSERT INTO TB_Nota (IDNota, DataCancelamento, IDUsuarioCancelamento, IsIntegrado, IsCancelamentoIntegradoSAP) VALUES
	(7, NOW(), 1, 'S', 'N'), (12, NOW(), 1, 'S', 'E'), (13, NOW(), 1, 'S', 'N'), (15, NULL, NULL, 'S', 'N');
INSERT INTO TB_ItemNota (IDItemNota, IDNota) VALUES (70, 7), (71, 7), (120, 12), (130, 13), (150, 15);
INSERT INTO TB_FaturamentoMes (IDItemNota, IDDocumentoSap, IsIntegrado, IsCancelado) VALUES
	(70, 1007, 'S', 1), (71, 1007, 'S', 1), (120, 1012, 'S', 1), (130, 1013, 'S', 1), (150, 1015, 'S', 0);
